/*
 * Holds a variable reference as a chain of named path elements and resolves it at run time against
 * a value resolution context. Resolution starts either from the context's current object or, when
 * topLevel is set, from the variables. It then follows each element as a variable lookup or a
 * field access, applying that element's optional filter. Any step that yields null or throws
 * IllegalArgumentException ends resolution with null, and meeting AnyValue ends it with the
 * portable AnyValue. topLevel and paths are persisted after the superclass fields.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.resolvable.AnyValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class VariableValueImpl extends AbstractValue implements IVariableValue {
	private boolean topLevel;
	/**
	 * Null until a path is added or read; the order of the list is the order of traversal.
	 */
	private List<IVariableValuePath> paths;

	public static final String PORTABLE_TAG = "variable";

	public VariableValueImpl() {
		this(null, false, -1, -1, ValueMutability.Immutable);
	}

	public VariableValueImpl(List<IVariableValuePath> paths, boolean topLevel) {
		this(paths, topLevel, -1, -1, ValueMutability.Immutable);
	}

	public VariableValueImpl(List<IVariableValuePath> paths, boolean topLevel, int createdUpdateSeq,
			int updatedUpdateSeq, ValueMutability valueMutability) {
		// The list is stored as given, so addPath appends to the caller's list when one was
		// passed.
		this.paths = paths;
		this.topLevel = topLevel;
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 * 
	 * 
	 * 
	 * Anchoring
	 * 
	 * 
	 * 
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	@Override
	public boolean isAnchored() {
		return false;
	}

	@Override
	public boolean isReference() {
		return false;
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 * 
	 * 
	 * 
	 * Variables
	 * 
	 * 
	 * 
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	@Override
	public List<IVariableValuePath> getPaths() {
		return paths;
	}

	public void addPath(IVariableValuePath path) {
		if (paths == null) {
			paths = new ArrayList<>();
		}
		paths.add(path);
	}

	/*
	 * True if resolution starts from the variables rather than the current context object.
	 */
	@Override
	public boolean isTopLevel() {
		return topLevel;
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 * 
	 * 
	 * 
	 * Persistence
	 * 
	 * 
	 * 
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);

		// Field ids 20 and 21 follow the superclass fields. A missing topLevel reads as false, and
		// missing paths read as null.
		topLevel = serializer.getBoolean(20, "topLevel", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		paths = serializer.getList(21, "paths", IPortable.FieldPlacement.AsContent, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);

		serializer.put(Boolean.valueOf(topLevel), 20, "topLevel", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		serializer.put(paths, 21, "paths", IPortable.FieldPlacement.AsContent, null);
	}

	/*
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 *
	 *
	 *
	 * Run time
	 *
	 *
	 *
	 * -----------------------------------------------------------------------------
	 * ----------------------
	 */
	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		Object value = null;
		boolean isPasswordVariable = false;
		// With topLevel false and a current context object present, the first element is read as a
		// field of that object. Otherwise value starts null and the first element is looked up as
		// a variable.
		if (!topLevel) {
			value = context.getCurrentContextObject();
		}

		for (IVariableValuePath path : paths) {
			try {
				// The password flag is recomputed for every element, so only the last element's
				// name decides whether the result is marked as a password. For user.password
				// resolved from the top level, user is fetched as a variable and password as a
				// field of it, and the flag reflects isPasswordVariable("password").
				isPasswordVariable = context.isPasswordVariable(path.getElementName());
				if (value == null) {
					value = context.getVariable(path.getElementName());
				} else {
					value = context.getField(this, value, path.getElementName());
				}
			} catch (IllegalArgumentException argEx) {
				// A lookup that rejects the name counts as not found and, like a null result, ends
				// resolution with null.
				value = null;
			}
			if (value == null) {
				return null;
			}
			// AnyValue anywhere in the chain short-circuits resolution, so the remaining elements
			// and filters are skipped.
			if (value instanceof AnyValue) {
				return context.makePortableValue(AnyValue.INSTANCE);
			}
			if (path.getFilter() != null) {
				// The filter runs on this element's value before the next element reads from it; a
				// filter that yields null ends resolution.
				value = context.applyFilter(this, value, path.getFilter(), false, false);
			}
			if (value == null) {
				return null;
			}
		}

		// The context converts the final object, and the password flag is set only when that
		// conversion yields a value.
		IValue iValue = context.makePortableValue(value);
		if(iValue!=null){
			iValue.setIsPassword(isPasswordVariable);
		}
		return iValue;
	}
}
