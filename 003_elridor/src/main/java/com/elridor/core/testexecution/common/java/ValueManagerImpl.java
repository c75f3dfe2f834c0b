/*
 * Keeps the variables, substitutions and parameters of a running test in a stack of scope levels
 * whose entries map names to value ids, while the values themselves live once in a shared
 * id-to-value map with reference counts. Callers open and close levels in matching pairs; setters
 * turn plain Java objects into stored values through makeValue and storeValue, and getters walk
 * the stack from the top down. Each change is stamped with the current update sequence, so
 * getStackDeltas and getValueDeltas can export what changed since a given sequence and
 * applyValueDeltas can rebuild the stack and map in another manager. Managed resources are
 * disposed and values released as levels close.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IDisposableValue;
import com.elridor.core.model.base.api.IEffectiveTestVariableProvider;
import com.elridor.core.model.base.api.IHasChildValues;
import com.elridor.core.model.base.api.IHasValueManager;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPortableValueReference;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.model.base.api.IRefreshable;
import com.elridor.core.model.base.api.ISnapshotValueStore;
import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.IStackDelta.DeltaType;
import com.elridor.core.model.base.api.IStackDelta.ValueType;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.AbstractUriBasedValue;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.model.base.java.AnchoredValueImpl;
import com.elridor.core.model.base.java.NamedValueListValueImpl;
import com.elridor.core.model.base.java.PrimitiveValueImpl;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.base.java.ValueListValueImpl;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.annotations.PageObjectRow;
import com.elridor.core.testapi.exceptions.AnchoredValueAccessError;
import com.elridor.core.testexecution.common.api.ITestApiReference;
import com.elridor.core.testexecution.common.api.IValueDisposalManager;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebElement;

/**
 * Implements both the value manager and the effective test variable provider; the provider methods
 * read level 0 of the same stack.
 */
public class ValueManagerImpl implements IValueManager, IEffectiveTestVariableProvider {

	/**
	 * Id recorded in a binding when the bound value is null; readers treat it as bound to null
	 * rather than unbound, and return null without looking in valueMap.
	 */
	private final static Long NULL_VALUE_ID = new Long(-1);
	private static final boolean TRACE_SCOPE_LEVELS = false;

	/**
	 * Holds each stored value by id; stack bindings hold only ids, so one value can be bound under
	 * several names and levels and is counted by referenceValue and releaseValue.
	 */
	private Map<Long, IValue> valueMap = new HashMap<Long, IValue>();
	/**
	 * Index 0 is the outermost level that the global setters write into; the top is the innermost
	 * level that parameters and substitutions use.
	 */
	private Stack<ScopeStackEntry> scopeStack = new Stack<ValueManagerImpl.ScopeStackEntry>();
	
	// Function call parameter values, keyed by the containing test case path and the test item id.
	private Map<String, Map<Integer, IValue>> functionCallValues = new HashMap<String, Map<Integer,IValue>>();

	/**
	 * The Test Execution Container Reference (TEC).
	 */
	private IReference executingTestExecutionContainerReference;
	private int allocatedTecId; // Used as the high bits of allocated value ids.
	private int runId;
	/**
	 * Stamp written into the created and updated sequences of levels, bindings and values; nothing
	 * in this class increments it, so changes made between two setCurrentUpdateSeq calls share one
	 * number.
	 */
	private int currentUpdateSeq;

	/**
	 * When true, stack and value changes are printed to standard output.
	 */
	private boolean debug = false;

	/**
	 * Resolves portable value references in extractValue; the resolved value then replaces the
	 * reference in valueMap.
	 */
	private IPortableValueProvider portableValueProvider;
	private IValueDisposalManager valueDisposalManager;

	/**
	 * Counter for the low bits of allocated ids; it is pre-incremented, so the first id in a
	 * container ends in 1 and 0 is never handed out, which storeValue relies on to treat 0 as no
	 * id.
	 */
	private long nextValueId;

	/**
	 * The scope stack starts empty, so openScopeLevel must be called before any setter or closer
	 * that expects a level to exist.
	 */
	public ValueManagerImpl(IReference executingTestExecutionContainerReference, int allocatedTecId, int runId,
			IValueDisposalManager valueDisposalManager) {
		super();
		this.executingTestExecutionContainerReference = executingTestExecutionContainerReference;
		this.allocatedTecId = allocatedTecId;
		this.valueDisposalManager = valueDisposalManager;
		this.runId = runId;
	}

	public IReference getExecutingTestExecutionContainerReference() {
		return executingTestExecutionContainerReference;
	}

	public void setCurrentUpdateSeq(int currentUpdateSeq) {
		this.currentUpdateSeq = currentUpdateSeq;
	}

	/**
	 * Pushes a new innermost level stamped created and updated at the current sequence, so a later
	 * getStackDeltas from that sequence reports it as Created.
	 */
	public void openScopeLevel(IReference forScopeObjectReference, ValueScope withObjectScope) {
		ScopeStackEntry scopeStackEntry = new ScopeStackEntry();
		scopeStackEntry.scopeObjectReference = forScopeObjectReference;
		scopeStackEntry.valueScope = withObjectScope;
		scopeStackEntry.createdUpdateSeq = currentUpdateSeq;
		scopeStackEntry.updatedUpdateSeq = currentUpdateSeq;

		// Local scope levels opened by step groups or design steps become GroupStep levels.
		if (withObjectScope == ValueScope.Local && opensOrClosesGroupStepScope(forScopeObjectReference))
			scopeStackEntry.valueScope = ValueScope.GroupStep;

		scopeStack.push(scopeStackEntry);

	}

	/**
	 * Pops every scope level, disposing the variables of each level.
	 */
	public void cleanup(IReference forScopeObjectReference, ValueScope withObjectScope,
			IValueDisposalManager valueDisposalManager) {
		// Each level is disposed with the stack size left after its pop, which is its own level
		// index, the same number closeScopeLevel passes.
		while (!scopeStack.isEmpty()) {
			ScopeStackEntry scopeStackEntry = scopeStack.pop();
			// With a null disposal manager the levels are still popped, but their values are
			// neither disposed nor released.
			if (valueDisposalManager != null) {
				disposeValues(scopeStack.size(), scopeStackEntry.variableMap, valueDisposalManager);
			}
		}
	}

	/**
	 * Closes the top level only if it was opened for the same scope object and scope; the
	 * GroupStep mapping used by openScopeLevel is applied first so both calls agree.
	 */
	public void closeScopeLevel(IReference forScopeObjectReference, ValueScope withObjectScope,
			IValueDisposalManager valueDisposalManager) {
		// The assert only runs with assertions enabled; otherwise an empty stack makes peek throw
		// EmptyStackException.
		assert (scopeStack.size() > 0);
		ScopeStackEntry scopeStackEntry = scopeStack.peek();

		// Local scope levels of step groups or design steps were opened as GroupStep levels.
		if (withObjectScope == ValueScope.Local && opensOrClosesGroupStepScope(forScopeObjectReference))
			withObjectScope = ValueScope.GroupStep;

		if (scopeStackEntry.scopeObjectReference.equals(forScopeObjectReference)
				&& scopeStackEntry.valueScope == withObjectScope) {
			// Values are disposed before the pop, using the top level's index (size minus one) so
			// the disposal manager sees the level the values were bound at.
			disposeValues(scopeStack.size() - 1, scopeStackEntry.variableMap, valueDisposalManager);

			scopeStack.pop();
		} else {
			// On a mismatch the stack is left unchanged, so an out-of-order close cannot discard
			// another level's values.
			throw new TestError(this, "closeScopeLevel", "mismatch",
					"The top most Scope Stack entry does not match the supplied API and/or Scope.  Supplied API: {1}, Supplied Scope: {2}, Stack ScopeObjectReference: {3}, Stack Scope: {4}",
					forScopeObjectReference, withObjectScope, scopeStackEntry.scopeObjectReference,
					scopeStackEntry.valueScope);
		}
	}

	/**
	 * True only for a test API reference whose id names the StepGroup or DesignStep control API;
	 * any other reference type or a missing id gives false.
	 */
	private boolean opensOrClosesGroupStepScope(IReference forScopeObjectReference) {
		if (!(forScopeObjectReference instanceof ITestApiReference)) // find the Control API
			return false;

		ITestApiReference testApiReference = (ITestApiReference) forScopeObjectReference;
		if (null == testApiReference.getTestApiId()) {
			return false;
		}
		String testApiId = testApiReference.getTestApiId().asString();
		if (!"com.elridor.plugins.bundled.apis.control.StepGroup".equals(testApiId)
				&& !"com.elridor.plugins.bundled.apis.control.DesignStep".equals(testApiId)) {
			return false;
		}
		return true;
	}

	/**
	 * Searches from the top but stops at an enclosing Test level below it; see the two-argument
	 * form.
	 */
	@Override
	public Object getVariable(String name) throws AnchoredValueAccessError {
		return getVariable(name, false);
	}

	/**
	 * Returns the first binding of the name from the top down. Once a Test level other than the
	 * top has been passed without a match, lower levels are skipped unless they are Global or
	 * Folder, or searchParentScopes is true. Example: stack [Global, Test A, Local, Test B,
	 * Local]; Local at 4 misses, Test B at 3 misses and sets the flag, so Local at 2 and Test A at
	 * 1 are skipped and only Global at 0 is checked.
	 */
	public Object getVariable(String name, boolean searchParentScopes) throws AnchoredValueAccessError {

		boolean encounteredTestCaseLevel = false;
		boolean firstIteration = true;

		for (int i = scopeStack.size() - 1; i >= 0; i--) {
			ScopeStackEntry entry = scopeStack.get(i);

			if (!searchParentScopes && encounteredTestCaseLevel && entry.valueScope != ValueScope.Global
					&& entry.valueScope != ValueScope.Folder) {
				// Ignore all levels except global, folder.
				continue;
			}

			ScopeStackValue stackValue = null;
			if (null != entry.variableMap) {
				stackValue = entry.variableMap.get(name);
				if (null != stackValue) {
					// A bound name ends the search even when bound to null, so a null binding
					// hides any binding of the same name further down.
					return extractValue(stackValue.valueId, entry, name);
				}
			}

			// A test level only ends the search when it isn't the top level searched.
			// Keep testing parent scopes if searching parent scopes is enabled
			if (entry.valueScope != ValueScope.Test || firstIteration) {
				firstIteration = false;
			} else {
				encounteredTestCaseLevel = true;
			}
		}

		return null;
	}

	/**
	 * Turns a stored value id into what test code sees: null for a null binding, the wrapped
	 * object for an anchored value, the value object itself for list, named list, connection,
	 * message, URI-based, URL target, MIME and URL values, and the plain Java value for
	 * primitives. Anchored values that are also references throw AnchoredValueAccessError.
	 */
	public Object extractValue(Long valueId, ScopeStackEntry entry, String name) {
		if (valueId == null || NULL_VALUE_ID.equals(valueId))
			return null;

		IValue fromValue = valueMap.get(valueId);
		if (fromValue.isAnchored() && fromValue.isReference()) {
			throw new AnchoredValueAccessError();
		}
		if (fromValue instanceof AnchoredValueImpl) {
			return ((AnchoredValueImpl) fromValue).getValue();
		} else if (fromValue.isReference()) {
			// A portable reference is resolved once and the result replaces it in valueMap under
			// the same id, so later reads skip the provider.
			fromValue = portableValueProvider.getValueForPortableReference((IPortableValueReference) fromValue);
			valueMap.put(valueId, fromValue);
		}

		if (fromValue instanceof ValueListValueImpl) {
			return (ValueListValueImpl) fromValue;
		} else if (fromValue instanceof NamedValueListValueImpl) {
			return (NamedValueListValueImpl) fromValue;
		} else if (fromValue instanceof IConnectionState) {
			return (IConnectionState) fromValue;
		} else if (fromValue instanceof IMessage) {
			return (IMessage) fromValue;
		} else if (fromValue instanceof AbstractUriBasedValue) {
			return (AbstractUriBasedValue) fromValue;
		} else if (fromValue instanceof IUrlTargetValue) {
			return (IUrlTargetValue) fromValue;
		} else if (fromValue instanceof IMimeContent) {
			return (IMimeContent) fromValue;
		} else if (fromValue instanceof IUrlValue) {
			return (IUrlValue) fromValue;
		} else {
			// The remaining case unwraps a primitive value to its Java value, such as a stored
			// String or Integer.
			return ((PrimitiveValueImpl) fromValue).getValue();
		}
	}

	@Override
	public void setGlobalVariable(String name, Object value) {
		setGlobalVariable(name, value, ValueMutability.Immutable);
	}

	/**
	 * Binds into level 0, the bottom of the stack, however many levels are open; the variable map
	 * is created on first use.
	 */
	@Override
	public void setGlobalVariable(String name, Object value, ValueMutability mutability) {
		assert (scopeStack.size() > 0);
		ScopeStackEntry scopeStackEntry = scopeStack.get(0);
		if (scopeStackEntry.variableMap == null) {
			scopeStackEntry.variableMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		setValue(0, scopeStackEntry.variableMap, name, value, mutability);
		// Stamping the level's updated sequence is what makes getStackDeltas scan this level's
		// maps at all.
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;
	}

	@Override
	public void setGlobalSubstitution(String name, Object value) {
		setGlobalSubstitution(name, value, ValueMutability.Immutable);
	}

	/**
	 * Same as the global variable setter, but into level 0's substitution map.
	 */
	@Override
	public void setGlobalSubstitution(String name, Object value, ValueMutability mutability) {
		assert (scopeStack.size() > 0);
		ScopeStackEntry scopeStackEntry = scopeStack.get(0);
		if (scopeStackEntry.substitutionMap == null) {
			scopeStackEntry.substitutionMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		setValue(0, scopeStackEntry.substitutionMap, name, value, mutability);
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;
	}

	/**
	 * Binds name to value in the given map and keeps reference counts in step: makeValue converts
	 * and stores the value, the previously bound value loses a reference and the new one gains
	 * one. Re-binding the same id only refreshes the binding's updated sequence.
	 */
	private IValue setValue(int scopeLevel, Map<String, ScopeStackValue> intoMap, String name, Object value,
			ValueMutability mutability) {

		IValue iValue = makeValue(value);

		// A null value is recorded as NULL_VALUE_ID so the name stays bound.
		Long valueId = (iValue == null) ? NULL_VALUE_ID : iValue.getValueId();
		ScopeStackValue stackValue = intoMap.get(name);
		// For an existing binding the old value is released before the new one is referenced, so
		// an old disposable value whose count drops to zero is disposed here.
		if (stackValue != null) {
			if (stackValue.valueId != valueId) {
				if (stackValue.valueId != NULL_VALUE_ID) {
					IValue oldValue = valueMap.get(stackValue.valueId);
					releaseValue(oldValue);
				}
				referenceValue(iValue);
			}
			stackValue.updatedUpdateSeq = this.currentUpdateSeq;
			stackValue.valueId = valueId;
		} else {
			// A new binding starts created and updated at the current sequence, so it is exported
			// as a Created delta.
			stackValue = new ScopeStackValue(valueId, currentUpdateSeq, currentUpdateSeq);
			intoMap.put(name, stackValue);
			referenceValue(iValue);
		}

		// Mark new or mutable values as updated.
		if (iValue != null && (iValue.getUpdatedUpdateSeq() < 0
				|| iValue.getValueMutability() != ValueMutability.Immutable)) {
			// Immutable values already stamped keep their old sequence, so re-binding a shared
			// primitive such as a reused string does not resend it as a value delta.
			iValue.setUpdatedUpdateSeq(this.currentUpdateSeq);
		}

		return iValue;
	}

	/**
	 * Registers a value in valueMap, allocating an id when it has none or id 0, and returns the
	 * id, or NULL_VALUE_ID for null. Storing a value whose id is already present replaces the
	 * earlier entry. Unset (negative) sequences are stamped with the current one,
	 * value-manager-aware values get this manager if they have none, and values with children
	 * store those children through this manager.
	 */
	@Override
	public Long storeValue(IValue iValue) {

		if (iValue == null)
			return NULL_VALUE_ID;

		Long valueId = iValue.getValueId();
		if (valueId == null || valueId.longValue() == 0) {
			valueId = allocateValueId();
			iValue.setValueId(valueId);
		}
		valueMap.put(valueId, iValue);
		if (debug) {
			System.out.println("Adding value to valueMap.  TecId: " + allocatedTecId + ", valueId: "
					+ toString(valueId) + ", value: " + iValue);
		}

		// Set the value creation and update flags if needed.
		if (iValue.getCreatedUpdateSeq() < 0) {
			// A value with an unset created sequence has to extend AbstractValue, since its setter
			// is reached only through this cast.
			AbstractValue av = (AbstractValue) iValue;
			av.setCreatedUpdateSeq(this.currentUpdateSeq);
		}

		if (iValue.getUpdatedUpdateSeq() < 0) {
			AbstractValue av = (AbstractValue) iValue;
			av.setUpdatedUpdateSeq(this.currentUpdateSeq);
		}

		if (iValue instanceof IHasValueManager) {
			IHasValueManager hasValueManager = (IHasValueManager) iValue;
			if (hasValueManager.getValueManager() == null) {
				hasValueManager.setValueManager(this);
			}
		}

		if (iValue instanceof IHasChildValues) {
			IHasChildValues hasChildValues = (IHasChildValues) iValue;
			hasChildValues.storeChildValues(this);
		}

		return valueId;
	}

	/**
	 * Puts the container id in the bits from 48 up and the counter below them. Example: container
	 * id 3 with the counter at 4 gives (3 << 48) + 5 = 0x3000000000005, so ids from different
	 * containers differ while each counter stays under 2^48.
	 */
	private Long allocateValueId() {
		long valueId = allocatedTecId;
		valueId = (valueId << 48) + ++nextValueId;
		return valueId;
	}

	@Override
	public void setSubstitution(String name, Object value) {
		setSubstitution(name, value, ValueMutability.Immutable);
	}

	/**
	 * Binds into the top level's substitution map; the assert expects at least two levels, so
	 * level 0 is reached only through setGlobalSubstitution.
	 */
	@Override
	public void setSubstitution(String name, Object value, ValueMutability mutability) {
		assert (scopeStack.size() > 1);
		ScopeStackEntry scopeStackEntry = scopeStack.peek();
		if (scopeStackEntry.substitutionMap == null) {
			scopeStackEntry.substitutionMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		setValue(scopeStack.size() - 1, scopeStackEntry.substitutionMap, name, value, ValueMutability.Immutable);
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;
	}

	/**
	 * The short form binds at the nearest Test level at or below the top.
	 */
	@Override
	public IValue setVariable(String name, Object value) {
		return setVariable(name, value, ValueScope.Test, ValueMutability.Immutable);
	}

	@Override
	public IValue setVariable(String name, Object value, ValueScope valueScope) {
		return setVariable(name, value, valueScope, ValueMutability.Immutable, scopeStack.size() - 1);
	}

	@Override
	public IValue setVariable(String name, Object value, ValueScope valueScope, ValueMutability mutability) {
		return setVariable(name, value, valueScope, mutability, scopeStack.size() - 1);
	}

	/**
	 * Searches down from atOrAboveScopeLevel for the level to bind into: Local takes that start
	 * level itself, other scopes take the nearest level with the same scope. If none matches, the
	 * loop ends on level 0 with scopeLevel 0, so the variable lands at the bottom. The nearest
	 * Test level is remembered for GroupStep. Example: stack [Global, Test, Local] and GroupStep
	 * from 2: nothing matches, enclosingTestScopeLevel is 1, so the variable is bound at the Test
	 * level.
	 */
	public IValue setVariable(String name, Object value, ValueScope valueScope, ValueMutability mutability,
			int atOrAboveScopeLevel) {

		assert (scopeStack.size() > 1);
		assert (scopeStack.size() > atOrAboveScopeLevel);

		ScopeStackEntry scopeStackEntry = null;
		int enclosingTestScopeLevel = -1;
		int scopeLevel = 0;
		for (int i = atOrAboveScopeLevel; i >= 0; i--) {
			scopeStackEntry = scopeStack.get(i);
			if (valueScope == ValueScope.Local) {
				scopeLevel = i;
				break;
			}
			if (valueScope == scopeStackEntry.valueScope) {
				scopeLevel = i;
				break;
			}
			if (enclosingTestScopeLevel < 0 && scopeStackEntry.valueScope == ValueScope.Test) {
				enclosingTestScopeLevel = i;
			}
		}

		// GroupStep variables without a GroupStep level go to their enclosing test case.
		if (valueScope == ValueScope.GroupStep && scopeLevel == 0 && enclosingTestScopeLevel > 0) {
			scopeLevel = enclosingTestScopeLevel;
			scopeStackEntry = scopeStack.get(scopeLevel);
		}

		if (scopeStackEntry.variableMap == null) {
			scopeStackEntry.variableMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		IValue result = setValue(scopeLevel, scopeStackEntry.variableMap, name, value, ValueMutability.Immutable);
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;
		return result;
	}

	/**
	 * Binds into the top level's parameter map, converting the object through makeValue, unlike
	 * setParameterValue.
	 */
	@Override
	public IValue setParameter(String name, Object value) {
		ScopeStackEntry scopeStackEntry = scopeStack.peek();
		if (scopeStackEntry.parameterMap == null) {
			scopeStackEntry.parameterMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		IValue result = setValue(scopeStack.size() - 1, scopeStackEntry.parameterMap, name, value,
				ValueMutability.Immutable);
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;
		return result;
	}

	/**
	 * Binds an already built value as a parameter of the top level without makeValue, so no
	 * primitive de-duplication happens, and an AbstractValue is restamped with the current
	 * sequence even if it had one.
	 */
	public IValue setParameterValue(String name, IValue iValue) {
		assert (scopeStack.size() > 1);
		ScopeStackEntry scopeStackEntry = scopeStack.peek();
		if (scopeStackEntry.parameterMap == null) {
			scopeStackEntry.parameterMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		// Stored first, so a value without an id has one before it is recorded.
		storeValue(iValue);
		// A null value is recorded with a null id; getParameterValues then yields null for the
		// name.
		scopeStackEntry.parameterMap.put(name,
				new ScopeStackValue(iValue == null ? null : iValue.getValueId(), currentUpdateSeq, currentUpdateSeq));
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;

		if (iValue instanceof AbstractValue) {
			AbstractValue abstractValue = (AbstractValue) iValue;
			abstractValue.setCreatedUpdateSeq(currentUpdateSeq);
			abstractValue.setUpdatedUpdateSeq(currentUpdateSeq);
		}

		referenceValue(iValue);
		return iValue;
	}

	/**
	 * Child parameters live in their own map on the top level, separate from the level's own
	 * parameters.
	 */
	@Override
	public IValue setChildParameter(String name, Object value) {
		assert (scopeStack.size() > 1);
		ScopeStackEntry scopeStackEntry = scopeStack.peek();
		if (scopeStackEntry.childParameterMap == null) {
			scopeStackEntry.childParameterMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
		}
		IValue result = setValue(scopeStack.size() - 1, scopeStackEntry.childParameterMap, name, value,
				ValueMutability.Immutable);
		scopeStackEntry.updatedUpdateSeq = this.currentUpdateSeq;
		return result;
	}

	protected void setExecutingTestExecutionContainerReference(IReference executingTestExecutionContainerReference) {
		this.executingTestExecutionContainerReference = executingTestExecutionContainerReference;
	}

	/**
	 * Returns the top level's live map, not a copy; it is null when no level is open or no
	 * parameter was set.
	 */
	public Map<String, ScopeStackValue> getParameters() {
		if (scopeStack.size() == 0)
			return null;

		ScopeStackEntry topEntry = scopeStack.peek();
		return topEntry.parameterMap;
	}

	/**
	 * Resolves the top level's parameter ids to values, mapping names bound to null to null. An
	 * empty map means the top level has no parameters; null means no level is open.
	 */
	public Map<String, IValue> getParameterValues() {
		if (scopeStack.size() == 0)
			return null;

		ScopeStackEntry topEntry = scopeStack.peek();
		Map<String, IValue> result = new HashMap<String, IValue>();
		if (topEntry.parameterMap != null) {
			for (Map.Entry<String, ScopeStackValue> entry : topEntry.parameterMap.entrySet()) {
				IValue iValue = null;
				if (entry.getValue() != null && !NULL_VALUE_ID.equals(entry.getValue().valueId))
					iValue = valueMap.get(entry.getValue().valueId);
				result.put(entry.getKey(), iValue);
			}
			return result;
		}
		return result;
	}

	/**
	 * Same as getParameterValues, for the child parameter map.
	 */
	public Map<String, IValue> getChildParameterValues() {
		if (scopeStack.size() == 0)
			return null;

		ScopeStackEntry topEntry = scopeStack.peek();
		Map<String, IValue> result = new HashMap<String, IValue>();
		if (topEntry.childParameterMap != null) {
			for (Map.Entry<String, ScopeStackValue> entry : topEntry.childParameterMap.entrySet()) {
				IValue iValue = null;
				if (entry.getValue() != null && !NULL_VALUE_ID.equals(entry.getValue().valueId))
					iValue = valueMap.get(entry.getValue().valueId);
				result.put(entry.getKey(), iValue);
			}
			return result;
		}
		return result;
	}

	public Map<String, ScopeStackValue> getChildParameters() {
		if (scopeStack.size() == 0)
			return null;

		ScopeStackEntry topEntry = scopeStack.peek();
		return topEntry.childParameterMap;
	}

	/**
	 * A name bound to null and an unbound name both give defaultValue.
	 */
	@Override
	public Object getVariable(String name, Object defaultValue) {
		Object result = getVariable(name);
		return result == null ? defaultValue : result;
	}

	public Object getVariable(String name, Object defaultValue, boolean searchParentScopes) {
		Object result = getVariable(name, searchParentScopes);
		return result == null ? defaultValue : result;
	}

	/**
	 * Unlike getVariable this searches every level without stopping at Test levels, and returns
	 * the stored IValue rather than the unwrapped object.
	 */
	@Override
	public IValue getVariableValue(String name) {

		for (int i = scopeStack.size() - 1; i >= 0; i--) {
			ScopeStackEntry entry = scopeStack.get(i);
			if (null != entry.variableMap) {
				ScopeStackValue stackValue = entry.variableMap.get(name);
				if (null != stackValue) {
					if (NULL_VALUE_ID.equals(stackValue.valueId))
						return null;
					return valueMap.get(stackValue.valueId);
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same Global and Folder cut-off as getVariable, except that a Test level at the top
	 * also sets the cut-off after it misses.
	 */
	public ValueScope getValueScope(String name) {

		boolean encounteredTestCaseLevel = false;

		for (int i = scopeStack.size() - 1; i >= 0; i--) {
			ScopeStackEntry entry = scopeStack.get(i);

			if (encounteredTestCaseLevel && entry.valueScope != ValueScope.Global
					&& entry.valueScope != ValueScope.Folder) {
				// Ignore all levels except global, folder.
				continue;
			}

			if (null != entry.variableMap) {
				ScopeStackValue stackValue = entry.variableMap.get(name);
				if (null != stackValue) {
					return entry.valueScope;
				}
			}
			if (entry.valueScope == ValueScope.Test) {
				encounteredTestCaseLevel = true;
			}
		}

		return null;
	}

	@Override
	public Object getSubstitution(String name, Object defaultValue) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public IValue getSubstitutionValue(String name) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Lists, bottom to top, each level created at or after the sequence as a Created level delta,
	 * then the changed bindings of its five maps for levels updated since then. Level numbers are
	 * stack indexes, which applyValueDeltas uses to rebuild the same shape. Example: from sequence
	 * 7, a level created at 5 and updated at 8 gives no Created delta, only its bindings stamped 8
	 * or later.
	 */
	@Override
	public Collection<IStackDelta> getStackDeltas(int underOrAfterUpdatedSeq) {

		if (debug) {
			System.out.println("Start of getStackDeltas.  TecId: " + allocatedTecId + ", underOrAfterUpdatedSeq: "
					+ underOrAfterUpdatedSeq);
		}
		List<IStackDelta> results = new ArrayList<IStackDelta>();
		int levelNum = 0;
		for (ScopeStackEntry scopeStackEntry : scopeStack) {
			if (scopeStackEntry.createdUpdateSeq >= underOrAfterUpdatedSeq) {
				results.add(new StackDeltaImpl(scopeStackEntry.createdUpdateSeq, levelNum, DeltaType.Created,
						scopeStackEntry.valueScope));

			}
			// The level's updated sequence acts as a filter: setters stamp it, so levels with no
			// recent binding skip their maps entirely.
			if (scopeStackEntry.updatedUpdateSeq >= underOrAfterUpdatedSeq) {
				addStackDeltas(results, underOrAfterUpdatedSeq, scopeStackEntry, levelNum, ValueType.Substitution,
						scopeStackEntry.substitutionMap);
				addStackDeltas(results, underOrAfterUpdatedSeq, scopeStackEntry, levelNum, ValueType.Variable,
						scopeStackEntry.variableMap);
				addStackDeltas(results, underOrAfterUpdatedSeq, scopeStackEntry, levelNum, ValueType.ChildParameter,
						scopeStackEntry.childParameterMap);
				addStackDeltas(results, underOrAfterUpdatedSeq, scopeStackEntry, levelNum, ValueType.Resource,
						scopeStackEntry.resourceMap);
				addStackDeltas(results, underOrAfterUpdatedSeq, scopeStackEntry, levelNum, ValueType.Parameter,
						scopeStackEntry.parameterMap);
			}
			levelNum++;
		}

		return results;
	}

	/*
	 * Value deltas are identified by update seq and referenceCountChg.
	 */
	@Override
	public Collection<IValue> getValueDeltas(int underOrAfterUpdatedSeq) {
		List<IValue> results = new ArrayList<IValue>();
		for (IValue value : valueMap.values()) {
			if (!(value.getUpdatedUpdateSeq() >= underOrAfterUpdatedSeq || value.hasReferenceCountChanged())) {
				// It hasn't changed, so skip it.
				continue;
			}

			// A value without an id gets one here, so the receiver can key it in its own map.
			if (value.getValueId() == null)
				value.setValueId(allocateValueId());

			results.add(value);
		}
		return results;
	}

	/**
	 * Adds one delta per binding changed at or after the sequence: Created when the binding itself
	 * was created in that window, Updated otherwise. Example: from 10, a binding created at 8 and
	 * updated at 12 is Updated, one created at 11 is Created. This method produces no Deleted
	 * deltas.
	 */
	private void addStackDeltas(List<IStackDelta> toResults, int underOrAfterUpdatedSeq,
			ScopeStackEntry forScopeStackEntry, int stackLevelNum, ValueType valueType,
			Map<String, ScopeStackValue> valueNameIdMap) {
		if (CollectionSupport.isNullOrEmpty(valueNameIdMap)) {
			return;
		}

		for (Entry<String, ScopeStackValue> valueEntry : valueNameIdMap.entrySet()) {
			ScopeStackValue stackValue = valueEntry.getValue();
			if (stackValue.updatedUpdateSeq < underOrAfterUpdatedSeq) {
				continue;
			}
			DeltaType deltaType = (stackValue.createdUpdateSeq >= underOrAfterUpdatedSeq) ? DeltaType.Created
					: DeltaType.Updated;
			toResults.add(new StackDeltaImpl(stackValue.updatedUpdateSeq, stackLevelNum, deltaType, valueType,
					valueEntry.getKey(), stackValue.valueId));
		}

	}

	/**
	 * Merges deltas from another manager: incoming values replace entries with the same id and are
	 * bound to this manager, levels above scopeLevel are dropped, and the stack deltas are
	 * replayed in order. Values go in first so bindings point at ids already present, and a
	 * level's Created delta has to come before its bindings, since applyScopeDelta throws for a
	 * level that does not exist yet.
	 */
	@Override
	public void applyValueDeltas(Collection<IValue> valueDeltas, int scopeLevel, Collection<IStackDelta> stackDeltas,
			boolean masterStack) {

		if (debug) {
			System.out.println("Start of applyValueDeltas.  TecId: " + allocatedTecId + ", valueDeltas: "
					+ CollectionSupport.size(valueDeltas) + ", stackDeltas: " + CollectionSupport.size(stackDeltas));
		}

		if (!CollectionSupport.isNullOrEmpty(valueDeltas)) {
			for (IValue value : valueDeltas) {
				if (debug) {
					System.out.println("Adding valueMap entry.  TecId: " + allocatedTecId + ", valueId: "
							+ toString(value.getValueId()) + ", value: " + value);
				}
				valueMap.put(value.getValueId(), value);
				if (value instanceof IHasValueManager) {
					IHasValueManager hasValueManager = (IHasValueManager) value;
					// The manager is set unconditionally here, whereas storeValue sets it only
					// when none is present.
					hasValueManager.setValueManager(this);
				}
			}
		}

		// Pop all scope levels above the used value.
		// In this case, we will always re-create all scope levels above this one.
		while (scopeStack.size() > scopeLevel + 1) {
			scopeStack.pop();
		}

		// Apply scope level and value deltas.
		if (!CollectionSupport.isNullOrEmpty(stackDeltas)) {
			for (IStackDelta valueDelta : stackDeltas) {
				if (valueDelta.getValueType() == ValueType.ScopeLevel) {
					// The master stack keeps the levels it has, with their scope object
					// references; only a level it lacks is created.
					if (!masterStack || valueDelta.getLevelNumber() >= scopeStack.size()) {
						applyScopeLevelDelta(valueDelta);
					}
				} else {
					applyScopeDelta(valueDelta);
				}
			}
		}

		// Resets the reference-count-changed flags so received values are not reported back just
		// for count changes, and lets refreshable values recompute.
		refreshValuesAndReferenceCountChangedFlags();
	}

	/**
	 * Ids are printed in hex so the container bits and the counter read apart, for example
	 * 3000000000005.
	 */
	private String toString(Long valueId) {
		if (valueId == null)
			return "null";

		return Long.toHexString(valueId);
	}

	/**
	 * Truncates the stack to the delta's level number and pushes a fresh level there, so a Created
	 * delta for level 2 discards any levels 2 and above. The new level has no scope object
	 * reference and its updated sequence stays 0.
	 */
	private void applyScopeLevelDelta(IStackDelta valueDelta) {
		if (valueDelta.getDeltaType() != DeltaType.Created) {
			throw new TestError(this, "applyScopeLevelDelta", "unsupportedDeltaType",
					"Only Created deltas are supported for Scope Levels.  LevelNum: {1}, DeltaType: {2}",
					valueDelta.getLevelNumber(), valueDelta.getDeltaType());
		}

		while (scopeStack.size() > valueDelta.getLevelNumber()) {
			ScopeStackEntry removedEntry = scopeStack.pop();
			if (debug) {
				System.out.println("Removing stack level.  TecId: " + allocatedTecId + ", level: " + scopeStack.size()
						+ ", scope: " + removedEntry.valueScope + ", scopeObjectReference: "
						+ removedEntry.scopeObjectReference);
			}
		}
		ScopeStackEntry scopeStackEntry = new ScopeStackEntry();
		scopeStackEntry.createdUpdateSeq = valueDelta.getLastChangedSeq();
		scopeStackEntry.valueScope = valueDelta.getValueScope();
		if (debug) {
			System.out.println("Adding stack level.  TecId: " + allocatedTecId + ", level: " + scopeStack.size()
					+ ", scope: " + scopeStackEntry.valueScope + ", scopeObjectReference: "
					+ scopeStackEntry.scopeObjectReference);
		}

		scopeStack.push(scopeStackEntry);
	}

	/**
	 * Applies one binding delta to an existing level, choosing the map by value type and creating
	 * it on demand unless the delta is a deletion. Created replaces any binding of the name,
	 * Updated changes the id in place or adds the binding, and Deleted removes it. Reference
	 * counts are not adjusted here.
	 */
	private void applyScopeDelta(IStackDelta valueDelta) {
		if (valueDelta.getLevelNumber() >= scopeStack.size()) {
			throw new TestError(this, "applyValueDelta", "invalidLevel",
					"The specified level doesn't exist.  Stack Size: {1}, LevelNum: {2}, DeltaType: {3}, ValueType: {4}.",
					scopeStack.size(), valueDelta.getLevelNumber(), valueDelta.getDeltaType(),
					valueDelta.getValueType());
		}
		ScopeStackEntry scopeStackEntry = scopeStack.get(valueDelta.getLevelNumber());

		if (debug) {
			System.out.println("Adding stack value.  TecId: " + allocatedTecId + ", level: "
					+ valueDelta.getLevelNumber() + ", valueType: " + valueDelta.getValueType() + ", valueName: "
					+ valueDelta.getValueName() + ", valueId: " + toString(valueDelta.getValueId()));
		}

		Map<String, ScopeStackValue> valueNameIdMap;
		if (valueDelta.getValueType() == ValueType.Substitution) {
			if (scopeStackEntry.substitutionMap == null && valueDelta.getDeltaType() != DeltaType.Deleted) {
				scopeStackEntry.substitutionMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
			}
			valueNameIdMap = scopeStackEntry.substitutionMap;
		} else if (valueDelta.getValueType() == ValueType.Variable) {
			if (scopeStackEntry.variableMap == null && valueDelta.getDeltaType() != DeltaType.Deleted) {
				scopeStackEntry.variableMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
			}
			valueNameIdMap = scopeStackEntry.variableMap;
		} else if (valueDelta.getValueType() == ValueType.Parameter) {
			if (scopeStackEntry.parameterMap == null && valueDelta.getDeltaType() != DeltaType.Deleted) {
				scopeStackEntry.parameterMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
			}
			valueNameIdMap = scopeStackEntry.parameterMap;
		} else if (valueDelta.getValueType() == ValueType.ChildParameter) {
			if (scopeStackEntry.childParameterMap == null && valueDelta.getDeltaType() != DeltaType.Deleted) {
				scopeStackEntry.childParameterMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
			}
			valueNameIdMap = scopeStackEntry.childParameterMap;
		} else if (valueDelta.getValueType() == ValueType.Resource) {
			if (scopeStackEntry.resourceMap == null && valueDelta.getDeltaType() != DeltaType.Deleted) {
				scopeStackEntry.resourceMap = new HashMap<String, ValueManagerImpl.ScopeStackValue>();
			}
			valueNameIdMap = scopeStackEntry.resourceMap;
		} else {
			throw new TestError(this, "applyValueDelta", "unsupportedValueType",
					"The specified VallueType isn't supported.  Stack Size: {1}, LevelNum: {2}, DeltaType: {3}, ValueType: {4}.",
					scopeStack.size(), valueDelta.getLevelNumber(), valueDelta.getDeltaType(),
					valueDelta.getValueType());
		}

		if (valueDelta.getDeltaType() == DeltaType.Created) {
			valueNameIdMap.put(valueDelta.getValueName(),
					new ScopeStackValue(valueDelta.getValueId(), valueDelta.getLastChangedSeq(),
							valueDelta.getLastChangedSeq()));
		} else if (valueDelta.getDeltaType() == DeltaType.Updated) {
			ScopeStackValue stackValue = valueNameIdMap.get(valueDelta.getValueName());
			if (stackValue != null) {
				stackValue.valueId = valueDelta.getValueId();
				stackValue.updatedUpdateSeq = valueDelta.getLastChangedSeq();
			} else {
				valueNameIdMap.put(valueDelta.getValueName(),
						new ScopeStackValue(valueDelta.getValueId(), valueDelta.getLastChangedSeq(),
								valueDelta.getLastChangedSeq()));
			}
		} else if (valueDelta.getDeltaType() == DeltaType.Deleted) {
			// The map isn't created for deletions, so there may be nothing to remove.
			if (valueNameIdMap != null)
				valueNameIdMap.remove(valueDelta.getValueName());
		} else {
			throw new TestError(this, "applyValueDelta", "unsupportedDeltaType",
					"The specified ValueType isn't supported.  Stack Size: {1}, LevelNum: {2}, DeltaType: {3}, ValueType: {4}.",
					scopeStack.size(), valueDelta.getLevelNumber(), valueDelta.getDeltaType(),
					valueDelta.getValueType());
		}
		// The level's updated sequence only moves forward, so a delta with an older sequence
		// cannot make the level look older.
		if (scopeStackEntry.updatedUpdateSeq < valueDelta.getLastChangedSeq()) {
			scopeStackEntry.updatedUpdateSeq = valueDelta.getLastChangedSeq();
		}
	}

	/**
	 * Gives -1 when no level is open.
	 */
	@Override
	public int getCurrentScopeLevel() {
		return scopeStack.size() - 1;
	}

	/**
	 * Collects name and value pairs from the top down, skipping Test and Local levels once a Test
	 * level has been passed, while levels of other scopes still contribute. A name bound at
	 * several levels yields one entry per level, innermost first. Parameters come only from the
	 * top level, whose created sequence becomes the snapshot's sequence.
	 */
	@Override
	public IValueSnapshot takeValueSnapshot(boolean includeSubstitutions, ISnapshotValueStore snapshotValueStore) {
		int updateSeq = 0;
		List<IValueSnapshotValue> substitutionEntries = new ArrayList<IValueSnapshotValue>();
		List<IValueSnapshotValue> parameterEntries = new ArrayList<IValueSnapshotValue>();
		List<IValueSnapshotValue> valueEntries = new ArrayList<IValueSnapshotValue>();

		boolean encounteredTestCase = false;
		for (int i = scopeStack.size() - 1; i >= 0; i--) {
			ScopeStackEntry entry = scopeStack.get(i);

			if (encounteredTestCase && (entry.valueScope == ValueScope.Test || entry.valueScope == ValueScope.Local)) {
				continue;
			}

			if (includeSubstitutions) {
				appendToValueSnapshot(substitutionEntries, entry.substitutionMap, entry.valueScope, snapshotValueStore);
			}
			if (i == scopeStack.size() - 1) {
				updateSeq = entry.createdUpdateSeq;
				appendToValueSnapshot(parameterEntries, entry.parameterMap, entry.valueScope, snapshotValueStore);
			}
			appendToValueSnapshot(valueEntries, entry.variableMap, entry.valueScope, snapshotValueStore);
			if (entry.valueScope == ValueScope.Test) {
				encounteredTestCase = true;
			}
		}

		return new ValueSnapshotImpl(updateSeq, substitutionEntries, parameterEntries, valueEntries);

	}

	/**
	 * Null keys are skipped, and null bindings give a null value, so the snapshot still records
	 * the name.
	 */
	private void appendToValueSnapshot(List<IValueSnapshotValue> result,
			Map<String, ScopeStackValue> stackNameValueIdMap, ValueScope valueScope,
			ISnapshotValueStore snapshotValueStore) {
		if (stackNameValueIdMap == null)
			return;

		for (Map.Entry<String, ScopeStackValue> entry : stackNameValueIdMap.entrySet()) {

			if (entry.getKey() == null)
				continue;

			IValue iValue = null;
			if (entry.getValue() != null && !NULL_VALUE_ID.equals(entry.getValue().valueId))
				iValue = valueMap.get(entry.getValue().valueId);

			result.add(new ValueSnapshotValueImpl(entry.getKey(), valueScope, iValue));
		}
	}

	/**
	 * Collects variables whose value was created or updated in the current sequence, walking from
	 * the top down.
	 */
	public Map<String, IValue> getCurrentExecutionResults() {
		Map<String, IValue> result = new HashMap<String, IValue>();

		for (int i = scopeStack.size() - 1; i >= 0; i--) {
			ScopeStackEntry currentEntry = scopeStack.get(i);

			if (currentEntry.variableMap != null) {
				for (Map.Entry<String, ScopeStackValue> variableEntry : currentEntry.variableMap.entrySet()) {
					ScopeStackValue scopeStackValue = variableEntry.getValue();
					if (scopeStackValue != null && !NULL_VALUE_ID.equals(scopeStackValue.valueId)) {

						IValue value = valueMap.get(scopeStackValue.valueId);

						// A value stored in an earlier sequence and only rebound now is not
						// counted when it is Immutable, because setValue stamps the binding, not
						// such a value.
						if ((value.getCreatedUpdateSeq() == currentUpdateSeq
								|| value.getUpdatedUpdateSeq() == currentUpdateSeq)) {
							if (!result.containsKey(variableEntry.getKey())) {
								// Keep the value from the highest scope level holding the name,
								// so names present in several levels aren't duplicated.
								result.put(variableEntry.getKey(), value);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Works in two passes over the level's bindings: first managed resources held by a single
	 * reference are handed to the disposal manager, then each bound value is released once.
	 * Releasing first would let counts fall to 0 before the check; a value bound twice in the map
	 * has count 2 and is not handed over.
	 */
	private void disposeValues(int scopeLevel, Map<String, ScopeStackValue> stackNameValueIdMap,
			IValueDisposalManager valueDisposalManager) {
		// With a null disposal manager the values are not released either.
		if (stackNameValueIdMap == null || valueDisposalManager == null)
			return;

		// Dispose of all managed resources first.
		for (Map.Entry<String, ScopeStackValue> entry : stackNameValueIdMap.entrySet()) {
			Long valueId = entry.getValue().valueId;
			if (valueId != null && !NULL_VALUE_ID.equals(valueId)) {
				IValue value = valueMap.get(valueId);
				if (value != null && value.isManagedResource() && value.getReferenceCount() == 1) {
					valueDisposalManager.disposeVariable(runId, scopeLevel, entry.getKey(), value);
				}
			}
		}

		// Release all values after disposing all managed resources.
		for (Map.Entry<String, ScopeStackValue> entry : stackNameValueIdMap.entrySet()) {
			Long valueId = entry.getValue().valueId;
			if (valueId != null && !NULL_VALUE_ID.equals(valueId)) {
				IValue value = valueMap.get(valueId);
				releaseValue(value);
			}
		}
	}

	/**
	 * Reads one level without walking the stack; a level at or past the stack size, a missing map
	 * and a null binding all give null.
	 */
	public IValue getVariableValue(int atScopeLevel, String name) {

		if (atScopeLevel >= scopeStack.size())
			return null;

		ScopeStackEntry currentEntry = scopeStack.get(atScopeLevel);

		if (currentEntry.variableMap == null)
			return null;

		ScopeStackValue stackValue = currentEntry.variableMap.get(name);
		if (stackValue != null && !NULL_VALUE_ID.equals(stackValue.valueId))
			return valueMap.get(stackValue.valueId);

		return null;
	}

	/**
	 * One scope level. Its maps are created on first use, so null means the level never had that
	 * kind of binding; resourceMap is filled only by applied deltas in this class. The created and
	 * updated sequences drive delta export.
	 */
	static class ScopeStackEntry {
		public ValueScope valueScope;
		public IReference scopeObjectReference;
		public int createdUpdateSeq;
		public int updatedUpdateSeq;
		public Map<String, ScopeStackValue> substitutionMap;
		public Map<String, ScopeStackValue> variableMap;
		public Map<String, ScopeStackValue> parameterMap;
		public Map<String, ScopeStackValue> childParameterMap;
		public Map<String, ScopeStackValue> resourceMap;

		private ScopeStackEntry() {
		}
	}

	/**
	 * A binding of a name to a value id with its own sequences; it holds the id rather than the
	 * value, so several bindings can share one value in valueMap.
	 */
	private class ScopeStackValue {

		public ScopeStackValue(Long valueId, int createdUpdateSeq, int updatedUpdateSeq) {
			this.valueId = valueId;
			this.createdUpdateSeq = createdUpdateSeq;
			this.updatedUpdateSeq = updatedUpdateSeq;
		}

		public Long valueId;
		public int createdUpdateSeq;
		public int updatedUpdateSeq;
	}

	/**
	 * Converts a Java object to a stored value: IValue instances are stored as they are; strings,
	 * numbers, booleans and byte arrays reuse an equal primitive already in valueMap; dates get a
	 * fresh Mutable primitive; lists and string-keyed maps are converted element by element into
	 * list and named list values; other objects become a WebElement description, a named list of
	 * public fields, or an anchored wrapper. Non-null results are stored, so they carry an id on
	 * return.
	 */
	@Override
	public IValue makeValue(Object value) {

		if (value == null)
			return null;

		if (value instanceof IValue) {
			IValue iValue = (IValue) value;
			storeValue(iValue);
			return iValue;

		} else if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Date || value instanceof byte[]) {

			if (value instanceof Date) {
				// Date values are mutable, so they aren't de-duplicated.
			} else {
				// A linear scan of valueMap using equals, so equal strings bound under different
				// names share one value and its reference count; byte arrays use identity for
				// equals and match only the same array object.
				for (Entry<Long, IValue> entry : valueMap.entrySet()) {
					if (entry.getValue() instanceof IPrimitiveValue) {
						IPrimitiveValue primitiveValue = (IPrimitiveValue) entry.getValue();
						if (value.equals(primitiveValue.getValue())) {
							return primitiveValue;
						}
					}
				}
			}

			// Dates are created Mutable, which makes setValue restamp them on each binding.
			IPrimitiveValue primitiveValue = ValueFactory.makeValue((Serializable) value, currentUpdateSeq,
					currentUpdateSeq, (value instanceof Date) ? ValueMutability.Mutable : ValueMutability.Immutable);
			storeValue(primitiveValue);
			return primitiveValue;

		} else if (value instanceof List && !(value instanceof IValueListValue)) {
			// Items are converted recursively, so a nested list becomes nested list values.
			List<IValue> list = new ArrayList<IValue>();
			IValueListValue valueList = ValueFactory.makeValueListValue(list, currentUpdateSeq, currentUpdateSeq);
			for (Object listItem : (List<?>) value) {
				valueList.add(makeValue(listItem));
			}
			storeValue(valueList);
			return valueList;

		} else if (value instanceof Map && !(value instanceof INamedValueListValue)) {
			Map<?, ?> map = (Map<?, ?>) value;
			List<INamedValue> namedValues = new ArrayList<INamedValue>();
			for (Object entryKey : map.keySet()) {
				// One non-string key turns the whole map into a single anchored value; named
				// values already made for earlier keys stay stored in valueMap.
				if (!(entryKey instanceof String)) {
					// If the map isn't keyed by a string, then we return a regular AnchoredValueImpl.
					System.err.println("Returning AnchoredValueImpl because map key isn't a string.");
					System.err.println("Class: " + (entryKey == null ? "null" : entryKey.getClass().getCanonicalName()));
					System.err.println("Key: " + entryKey);
					IValue anchoredMapValue = new AnchoredValueImpl(value, currentUpdateSeq, currentUpdateSeq,
							ValueMutability.Mutable, executingTestExecutionContainerReference);
					storeValue(anchoredMapValue);
					return anchoredMapValue;
				}
				Object entryValue = map.get(entryKey);
				IValue iValue = makeValue(entryValue);
				INamedValue nv = ValueFactory.makeNamedValue((String) entryKey, iValue);
				storeValue(nv);
				namedValues.add(nv);
			}
			// The original map object is passed along with the named values.
			INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue(value, namedValues, currentUpdateSeq,
					currentUpdateSeq);
			storeValue(nvlv);
			return nvlv;

		} else {

			// WebElements are converted to a string description.
			try {
				// Probing for the Selenium class first lets the code fall through, via the caught
				// ClassNotFoundException, when that library is absent.
				getClass().getClassLoader().loadClass("org.openqa.selenium.WebElement");
				if (value instanceof WebElement) {
					WebElement webElement = (WebElement) value;
					String valueAttr = webElement.getAttribute("value");
					String text = webElement.getText();
					// The description holds the tag plus the value attribute and the visible text
					// when they are not empty, and is stored as a de-duplicated string primitive.
					String valueString = "WebElement [tag: " + webElement.getTagName()
							+ (StringUtils.isEmpty(valueAttr) ? "" : ", text: " + valueAttr)
							+ (StringUtils.isEmpty(text) ? "" : ", text: " + webElement.getText()) + "]";
					return makeValue(valueString);
				}
			} catch (ClassNotFoundException e) {
				//OK, Selenium isn't loaded.
			}

			/*
			 * If the object is a PageObjectRow, add its public fields as named values.
			 */
			Annotation[] annos = value.getClass().getAnnotations();
			boolean isPageObjectRow = false;
			if (annos != null) {
				for (Annotation anno : annos) {
					if (anno.annotationType().isAnnotationPresent(PageObjectRow.class)) {
						isPageObjectRow = true;
					}
				}
			}

			if (isPageObjectRow) {
				List<INamedValue> namedValues = new ArrayList<INamedValue>();
				// getFields returns public fields, including inherited ones; a field that cannot
				// be read is stored as the text of the exception instead.
				for (Field field : value.getClass().getFields()) {
					Object fieldValue;
					try {
						fieldValue = field.get(value);
					} catch (Exception e) {
						fieldValue = MessageSupport.getExceptionClassesAndMessages(e);
					}
					IValue iValue = makeValue(fieldValue);
					INamedValue nv = ValueFactory.makeNamedValue(field.getName(), iValue);
					storeValue(nv);
					namedValues.add(nv);
				}
				INamedValueListValue nvlv = ValueFactory.makeNamedValueListValue(value, namedValues, currentUpdateSeq,
						currentUpdateSeq);
				storeValue(nvlv);
				return nvlv;
			} else {

				// Otherwise anchor the original object.
				IValue anchoredValue = new AnchoredValueImpl(value, currentUpdateSeq, currentUpdateSeq,
						ValueMutability.Mutable, executingTestExecutionContainerReference);
				storeValue(anchoredValue);
				return anchoredValue;
			}

		}
	}

	@Override
	public Object getObject(IValue forValue) {
		// The stored copy under the same id is used, so a caller holding an older instance gets
		// the latest received state; an id absent from valueMap passes null to the conversion.
		if (forValue != null && forValue.getValueId() != null) {
			// A Value may not have been stored!
			forValue = valueMap.get(forValue.getValueId());
		}
		return TypeSupport.toJavaValue(forValue);
	}

	@Override
	public void referenceValue(IValue value) {
		if (value != null) {
			value.adjustReferenceCount(1, currentUpdateSeq);
		}
	}

	@Override
	public void releaseValue(IValue value) {

		if (value == null)
			return;

		value.adjustReferenceCount(-1, currentUpdateSeq);

		// A value reaching zero references is disposed only if it is disposable, and it stays in
		// valueMap either way.
		if (value.getReferenceCount() == 0 && value instanceof IDisposableValue) {
			IDisposableValue disposableValue = (IDisposableValue) value;
			disposableValue.dispose();
		}
	}

	/**
	 * Returns the stored instance for the value's id: null for NULL_VALUE_ID, and the argument
	 * itself when it has no id, id 0, or no stored entry.
	 */
	@Override
	public IValue getUpdatedValue(IValue iValue) {

		if (iValue == null || iValue.getValueId() == null || iValue.getValueId().longValue() == 0)
			return iValue;

		if (NULL_VALUE_ID.equals(iValue.getValueId()))
			return null;

		IValue updatedValue = valueMap.get(iValue.getValueId());

		return (updatedValue == null) ? iValue : updatedValue;
	}

	/**
	 * Stamps the value with the current sequence so getValueDeltas sends it; values that are not
	 * AbstractValue are left unchanged.
	 */
	@Override
	public void setUpdated(IValue iValue) {
		if (iValue instanceof AbstractValue) {
			AbstractValue av = (AbstractValue) iValue;
			av.setUpdatedUpdateSeq(this.currentUpdateSeq);
		}
	}

	/**
	 * The id is boxed to Long for the lookup.
	 */
	public IValue getValueWithId(long id) {
		return valueMap.get(id);
	}

	/**
	 * Unlike getVariableValue(int, String), a null binding is looked up directly in valueMap by
	 * its id.
	 */
	public IValue getVariableValueAtLevelWithName(int scopeLevel, String valueName) {
		if (scopeLevel >= scopeStack.size())
			return null;

		ScopeStackEntry entry = scopeStack.get(scopeLevel);
		if (null != entry.variableMap) {
			ScopeStackValue stackValue = entry.variableMap.get(valueName);
			if (null != stackValue) {
				return valueMap.get(stackValue.valueId);
			}
		}
		return null;
	}

	/*
	 * Resets the reference count changed flags and refreshes dynamic values.
	 */
	public void refreshValuesAndReferenceCountChangedFlags() {
		if (valueMap == null)
			return;

		for (IValue value : valueMap.values()) {
			value.resetReferenceCountChanged();

			if (value instanceof IRefreshable) {
				IRefreshable refreshable = (IRefreshable) value;
				refreshable.refreshValue(this);
			}
		}
	}

	/**
	 * Binds the value into the level below the top by searching down from size minus two, so the
	 * value outlives the top level. Example: with four levels the search starts at level 2; with
	 * one level Math.max keeps it at 0.
	 */
	public void setOutputValue(String valueName, IValue value, ValueScope valueScope) {
		setVariable(valueName, value, valueScope, ValueMutability.Immutable,
				Math.max(0, scopeStack.size() - 2 /* below the top level */));
	}

	/**
	 * Only level 0 contributes, so the effective test variables are the outermost level's
	 * variables.
	 */
	@Override
	public List<String> getEffectiveTestVariableNames() {
		List<String> result = new ArrayList<String>();

		if (!scopeStack.isEmpty()) {
			ScopeStackEntry globalScopeStackEntry = scopeStack.get(0);
			if (globalScopeStackEntry.variableMap != null) {
				result.addAll(globalScopeStackEntry.variableMap.keySet());
			}
		}
		return result;
	}

	@Override
	public IValue getEffectiveTestVariableValue(String variableName) {
		return getVariableValue(0, variableName);
	}

	/**
	 * Uses the unrestricted walk of getVariableValue, so a password variable at any level is
	 * found.
	 */
	@Override
	public boolean isPasswordVariable(String name) {
		IValue result = getVariableValue(name);
		return result != null ? result.isPassword() : false;
	}

	/**
	 * Keyed first by test case path, then by item id; a second value for the same pair replaces
	 * the first. These values sit apart from the scope stack, so closing levels leaves them in
	 * place and they appear in no deltas or snapshots.
	 */
	@Override
	public void setFunctionCallParameterValueForTestItem(IValue iValue, String containingTestCasePath, int testItemId) {
		if (functionCallValues == null)
			functionCallValues = new HashMap<String, Map<Integer, IValue>>();
		
		Map<Integer, IValue> testStepFunctionValue = functionCallValues.get(containingTestCasePath);
		if (testStepFunctionValue == null) {
			testStepFunctionValue = new HashMap<Integer, IValue>();
			functionCallValues.put(containingTestCasePath, testStepFunctionValue);
		}
		testStepFunctionValue.put(testItemId, iValue);
	}

	@Override
	public IValue getFunctionCallParameterValueForTestItem(String containingTestCasePath, int testItemId) {
		// Gives null for an unknown path or item id.
		if (functionCallValues == null)
			return null;
		
		Map<Integer, IValue> testStepFunctionValue = functionCallValues.get(containingTestCasePath);
		if (testStepFunctionValue != null)
			return testStepFunctionValue.get(testItemId);
		else
			return null;
	}
}
