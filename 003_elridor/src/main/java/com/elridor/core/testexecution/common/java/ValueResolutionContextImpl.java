/*
 * Resolves test expression values against a variable provider and turns plain Java objects into
 * portable values, such as primitive values, value lists and named value lists. resolveValue
 * passes primitive, URL and UI assertion values through and resolves an IResolvableValue by
 * calling its resolve method with this context, which can call back into getVariable, getField,
 * applyFilter and invokeFunctionCall. A stack of context objects holds the row being tested while
 * applyConditionFilter checks each row, so a condition can read it through
 * getCurrentContextObject. currentUpdatedSeq stamps every value that makePortableValue creates.
 * The log methods write trace lines when the matching TraceOptions threshold is at least
 * currentDepth.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestFunctionManager;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IInvalidExpressionValue;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IProvarValueAdapter;
import com.elridor.core.model.base.api.IUrlTargetValue;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IValueProvider;
import com.elridor.core.model.base.api.IVariableValueCondition;
import com.elridor.core.model.base.api.IVariableValueIndex;
import com.elridor.core.model.base.api.IVariableValuePathFilter;
import com.elridor.core.model.base.api.IVariableValueProperty;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IRelationalExpression;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractUriBasedValue;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.base.java.VariableValueIndex;
import com.elridor.core.model.ui.api.IRowContextManager;
import com.elridor.core.model.ui.api.IUiColumnAssertion;
import com.elridor.core.model.ui.api.IUiFieldAssertion;
import com.elridor.core.model.ui.api.IUiPageAssertion;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testexecution.common.api.ITestFunctionInvoker;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Logger;

public class ValueResolutionContextImpl implements IValueResolutionContext {

	/**
	 * A null logger turns off every log method below, whatever the trace options say.
	 */
	private Logger testLogger;
	private IValueProvider valueProvider;
	private ITestFunctionManager testFunctionManager;
	private ITestFunctionInvoker testFunctionInvoker;
	/**
	 * Base directory that parseTemplateFile resolves template paths against.
	 */
	private String relativeFilePathRoot;
	/**
	 * Passed as both sequence arguments to every ValueFactory call in makePortableValue, so
	 * callers set it before converting values.
	 */
	private int currentUpdatedSeq;
	/**
	 * Compared with the TraceOptions thresholds. Nothing here changes it from 1, so any threshold
	 * of 1 or more turns that trace category on.
	 */
	private int currentDepth = 1;
	private boolean normaliseStrings = false;
	/**
	 * The top of the stack is the current context object. applyConditionFilter pushes each row
	 * while it is tested and pops it again afterwards.
	 */
	private Stack<Object> contextObjectStack = new Stack<Object>();
	/**
	 * makePortableValue checks these adapters in list order, and the first one that supports the
	 * object's class does the conversion.
	 */
	private List<IProvarValueAdapter> valueAdapters = new ArrayList<IProvarValueAdapter>();
	/**
	 * Names that getVariable returns as their own value when no other value is found.
	 */
	private List<String> enumValues;
	/**
	 * A null value turns off logging, as a null logger does.
	 */
	private TraceOptions traceOptions;

	public ValueResolutionContextImpl(Logger testLogger, IValueProvider valueProvider,
			ITestFunctionManager testFunctionManager, ITestFunctionInvoker testFunctionInvoker,
			String relativeFilePathRoot, boolean normaliseStrings, TraceOptions traceOptions) {
		this.testLogger = testLogger;
		this.testFunctionManager = testFunctionManager;
		this.testFunctionInvoker = testFunctionInvoker;
		this.valueProvider = valueProvider;
		this.relativeFilePathRoot = relativeFilePathRoot;
		this.normaliseStrings = normaliseStrings;
		this.traceOptions = traceOptions;
	}

	@Override
	public void setValueProvider(IValueProvider value) {
		this.valueProvider = value;
	}

	@Override
	public IValueProvider getValueProvider() {
		return valueProvider;
	}

	@Override
	public void setTestFunctionManager(Object value) {
		// The argument is cast, so anything other than an ITestFunctionManager raises
		// ClassCastException here.
		testFunctionManager = (ITestFunctionManager) value;
	}

	@Override
	public Object getTestFunctionManager() {
		return testFunctionManager;
	}

	@Override
	public void setEnumValues(List<String> enumValues) {
		this.enumValues = enumValues;
	}

	@Override
	public boolean isNormaliseStrings() {
		return normaliseStrings;
	}

	public void setNormaliseStrings(boolean normaliseStrings) {
		this.normaliseStrings = normaliseStrings;
	}

	/**
	 * Appends to the current adapter list rather than replacing it. A null array leaves the list
	 * unchanged.
	 */
	public void setValueAdapters(IProvarValueAdapter[] adapters) {
		 if (adapters == null) {
			 return;
		 }
		 for (IProvarValueAdapter adapter : adapters) {
		    valueAdapters.add(adapter);
		 }
	}
	
	/**
	 * Stores the caller's list object itself, so later calls to addValueAdapter or the array
	 * overload add to that same list.
	 */
	public void setValueAdapters(List<IProvarValueAdapter> adapters) {
		this.valueAdapters = adapters;
	}

	public void addValueAdapter(IProvarValueAdapter accessor) {
		valueAdapters.add(accessor);
	}

	/**
	 * The current value of the updated sequence is used by the expression
	 * resolver to set the updated property of the values it creates.
	 * 
	 * @return The current value of the updated sequence.
	 */
	@Override
	public int getCurrentUpdatedSeq() {
		return currentUpdatedSeq;
	}

	@Override
	public void setCurrentUpdatedSeq(int currentUpdatedSeq) {
		this.currentUpdatedSeq = currentUpdatedSeq;
	}

	@Override
	public void resetContextStack() {
		// pushContextObject has no matching pop here, so this is the way to discard objects pushed
		// by callers.
		contextObjectStack.clear();
	}

	@Override
	public void pushContextObject(IValue contextValue) {
		contextObjectStack.push(contextValue);
	}

	/**
	 * Resolves a value that represents an expression. Primitive, URL and UI
	 * assertion values are returned as they are; an {@link IResolvableValue} is
	 * resolved once and must yield a portable value.
	 * 
	 * @param value an IValue instance which may or may not be resolvable
	 * @return the resolved value
	 * @throws ValueResolutionFailure if the resolved value is not a portable value
	 */
	@Override
	public IValue resolveValue(IValue value) throws ValueResolutionFailure, InterruptedException {
		// A null input gives a null result rather than a failure.
		if (value == null) {
			return null;
		}
		if (value instanceof IPrimitiveValue) {
			return value;
		}
		if (value instanceof IUrlValue) {
			return value;
		}
		if (value instanceof AbstractUriBasedValue) {
			return value;
		}		
		// An invalid expression is not evaluated. Its raw text is wrapped as a plain value.
		if (value instanceof IInvalidExpressionValue) {
			return ValueFactory.makeValue(((IInvalidExpressionValue) value).getValue());
		}
		// This check comes before the UI assertion checks below, so a value that is both
		// resolvable and an assertion is resolved, not returned as it is.
		if (value instanceof IResolvableValue) {
			IResolvableValue resolvableValue = (IResolvableValue) value;
			// resolve may call back into this context for variables, fields, filters and function
			// calls, so the context's state must be set up before this call.
			IValue resolvedValue = resolvableValue.resolve(this);
			// A null result passes through, so callers must handle null as well as a failure.
			if (resolvedValue == null) {
				return null;
			}
			
			// Make sure it resolves to some sort of portable value
			if (!(resolvedValue instanceof IPrimitiveValue
					|| resolvedValue instanceof IValueListValue
					|| resolvedValue instanceof INamedValueListValue
					|| resolvedValue instanceof INamedValue
					|| resolvedValue instanceof IUiFieldAssertion
					|| resolvedValue instanceof IUiColumnAssertion
					|| resolvedValue instanceof IUiPageAssertion
					|| resolvedValue instanceof IUrlTargetValue
					|| resolvedValue instanceof IUrlValue)
					) {
				throw new ValueResolutionFailure(resolvableValue, "Could not resolve value to primitive");
			}
			return resolvedValue;
		}
		if (value instanceof IUiFieldAssertion) {
			return value;
		}
		if (value instanceof IUiColumnAssertion) {
			return value;
		}
		if (value instanceof IUiPageAssertion) {
			return value;
		}
		// Any other value type, such as an unresolved named value, ends up here.
		throw new UnsupportedOperationException("Not supported yet: " + value.getClass().getCanonicalName());
	}

	@Override
	public IValue makePortableValue(Object value) {
		// Values that are already IValue instances are returned unchanged, including ones that are
		// not resolved yet.
		if (value instanceof IValue) {
			return (IValue) value;
		}
		// Lists and maps are converted recursively. For example, a map {a=1, b=[2,3]} becomes a
		// named value list holding a as a value of 1 and b as a value list of 2 and 3, all stamped
		// with currentUpdatedSeq.
		if (value instanceof java.util.List<?>) {

			List<IValue> pList = new ArrayList<IValue>();
			for (Object item : (List<?>) value) {
				IValue pValue = makePortableValue(item);
				pList.add(pValue);
			}
			return ValueFactory.makeValueListValue(pList, currentUpdatedSeq, currentUpdatedSeq);

		}
		if (value instanceof java.util.Map<?, ?>) {

			List<INamedValue> namedValues = new ArrayList<INamedValue>();
			for (Object entryObj : ((Map<?, ?>) value).entrySet()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObj;
				IValue pValue = makePortableValue(entry.getValue());
				// Map keys become value names through toString. Every named value is created
				// immutable.
				namedValues.add(ValueFactory.makeNamedValue(entry.getKey().toString(), pValue, currentUpdatedSeq,
						currentUpdatedSeq, ValueMutability.Immutable));
			}
			return ValueFactory.makeNamedValueListValue(namedValues, currentUpdatedSeq, currentUpdatedSeq);

		}

		// Is there a accessor that will convert this into a Provar Value object?
		if (value != null && !CollectionSupport.isNullOrEmpty(valueAdapters)) {
			for (IProvarValueAdapter adapter : valueAdapters) {
				if (adapter.isTypeSupported(value.getClass())) {
					return adapter.getProvarValue(value);
				}
			}
		}

		// Objects that are not Serializable and that no adapter accepts are rejected. A null value
		// skips this check and goes to makeValue as null.
		if (value != null && !(value instanceof Serializable)) {
			throw new UnsupportedOperationException("Not supported yet: " + value.getClass());
		}

		return ValueFactory.makeValue((Serializable) value, currentUpdatedSeq, currentUpdatedSeq,
				ValueMutability.Immutable);
	}

	@Override
	public List<IValue> parseTemplateFile(IResolvableValue resolvableValue, String templatePath, boolean processSubstitutions) throws ValueResolutionFailure {
		// Relative template paths are resolved against relativeFilePathRoot.
		String fullFilePath = FileSupport.getAbsolutePath(relativeFilePathRoot, templatePath);
		try {
			String ext = FileSupport.getFileExtension(fullFilePath);
			IValue parsedValue = null;
			List<IValue> result = new ArrayList<IValue>();
			// Files with a txt, xml or json extension are read as text and parsed as an
			// expression. Any other extension is loaded as raw bytes in a single value.
			if (ext.equals("txt") || ext.equals("xml") || ext.equals("json")) {
				String fileContents = FileSupport.readFileAsString(fullFilePath,null);
				parsedValue = ExpressionSupport.parse(this.testFunctionManager, fileContents, false);
			} else {
				byte[] bytes = FileSupport.readFileAsBytes(fullFilePath);
				parsedValue = ValueFactory.makeValue(bytes);
			}
			// The result list holds exactly one element, the parsed or byte value.
			result.add(parsedValue);
			return result;
		} catch (IOException ex) {
			throw new ValueResolutionFailure(resolvableValue, "Error reading template file.  Path: " + fullFilePath
					+ ", message: " + MessageSupport.getExceptionClassesAndMessages(ex));
		} catch (ExpressionSupport.ExpressionError e) {
			throw new ValueResolutionFailure(resolvableValue, "Failed to parse template file contents. Cause: "
					+ MessageSupport.getExceptionClassesAndMessages(e));
		}

	}

	@Override
	public Object getVariable(String variableName) throws IllegalArgumentException {
		// The provider always wins. TODAY, NOW and the enum names are used only when the provider
		// returns null for the name.
		Object result = valueProvider.getVariable(variableName);
		
		if (result == null) {
			// Gives midnight GMT of the current day as a java.sql.Date. For example, a call at
			// 15:42:10.500 GMT gives that date at 00:00:00.000.
			if ("TODAY".equals(variableName)) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				cal.setTime(new java.util.Date());
				cal.set(Calendar.MILLISECOND, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				result = new java.sql.Date(cal.getTime().getTime());
			} else if ("NOW".equals(variableName)) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				cal.setTime(new java.util.Date());
				cal.set(Calendar.MILLISECOND, 0);
				result = new java.sql.Timestamp(cal.getTime().getTime());
			}
		}
		// An enum name resolves to itself, but only when no provider value or built-in date value
		// was found first.
		if (result == null && enumValues != null && enumValues.contains(variableName)) {
			result = variableName;
		}
		return result;
	}

	@Override
	public Object getField(IResolvableValue resolvableValue, Object parent, String fieldName)
			throws ValueResolutionFailure, InterruptedException {

		// A null parent gives null rather than a failure, so chained field access on a missing
		// value yields null.
		if (parent == null) {
			return null;
		}

		// If parent is a list, look for a named value with the field name.
		// An item that isn't a named value becomes the new parent.
		while (parent instanceof java.util.List<?> || parent instanceof IValueListValue) {

			if (parent instanceof IValueListValue) {
				parent = ((IValueListValue) parent).getValues();
				if (parent == null) {
					return null;
				}
			}

			boolean isUnscriptedList = false;
			for (Object listValue : ((List<?>) parent)) {
				if (!(listValue instanceof INamedValue)) {
					parent = listValue;
					isUnscriptedList = true;
					break;
				}

				INamedValue namedValue = (INamedValue) listValue;
				// For a match, list-valued entries give null, and other entries are resolved and
				// must give a primitive, whose raw value is returned. For example, [id=1, name=x]
				// with field name gives x.
				if (namedValue.getValueName().equals(fieldName)) {
					if (namedValue.getValue() instanceof IValueListValue
							|| namedValue.getValue() instanceof INamedValueListValue) {
						return null;
					}
					IValue resolvedValue = resolveValue(namedValue.getValue());
					if (!(resolvedValue instanceof IPrimitiveValue)) {
						return null;
					}
					return ((IPrimitiveValue) resolvedValue).getValue();
				}
			}
			// When every item is a named value and none matches, or the list is empty, the loop
			// stops and the list itself goes through the checks below.
			if (!isUnscriptedList) {
				// No named value matched
				break;
			}
		}

		if (parent instanceof INamedValueListValue) {
			INamedValueListValue parentNvlv = (INamedValueListValue) parent;
			INamedValue nv = parentNvlv.getNamedValue(fieldName);
			return nv == null ? null : nv.getValue();
		}

		if (parent instanceof java.util.Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) parent;
			return map.get(fieldName);
		}
		
		// A field ending in Count reads a counter named by the rest of the name, so errorCount
		// reads the counter error.
		if (parent instanceof IConnectionState && fieldName.endsWith("Count")) {
			IConnectionState connectionState = (IConnectionState) parent;
			return connectionState.getCounter(fieldName.substring(0, fieldName.length() - 5));
		}

		// Message properties are looked up first. A missing property falls through to the getter
		// and field lookup below instead of giving null.
		if (parent instanceof IMessage) {
			IMessage message = (IMessage) parent;
			INamedValue nv = message.getProperty(fieldName);
			if (nv != null) {
				return nv.getValue();
			}
		}

		Class<?> parentClass = parent.getClass();

		// Reflection uses a public no-argument getter, which may be inherited, and then a public
		// field. A class with neither gives null, not a failure.
		String getterMethodName = "get" + StringSupport.firstToUpper(fieldName);
		try {
			Method getter;
			getter = parentClass.getMethod(getterMethodName, (Class<?>[]) null);
			return getter.invoke(parent, (Object[]) null);
		} catch (NoSuchMethodException e) {
			// No getter method, so look for a public field.

			try {
				Field field = parentClass.getField(fieldName);
				return field.get(parent);
			} catch (NoSuchFieldException ex) {
				return null;
			} catch (IllegalArgumentException ex) {
				throw new ValueResolutionFailure(resolvableValue,
						"Neither public field not getter method found for field.  Class: "
								+ parentClass.getCanonicalName() + ", field: " + fieldName);
			} catch (Exception ex) {
				throw new ValueResolutionFailure(resolvableValue, "Error accessing field value.  Class: "
						+ parentClass.getCanonicalName() + ", field: " + fieldName + ", messages: "
						+ MessageSupport.getExceptionClassesAndMessages(ex));
			}
		} catch (Exception ex) {
			throw new ValueResolutionFailure(resolvableValue,
					"Error calling getter method for field.  Class: " + parentClass.getCanonicalName() + ", getter: "
							+ getterMethodName + ", messages: " + MessageSupport.getExceptionClassesAndMessages(ex));
		}
	}

	@Override
	public String getNullEvaluationString() {
		// Text used for null values when an expression is evaluated, as in asString.
		// getNullDisplayString gives the form shown to users.
		return "null";
	}

	@Override
	public String getNullDisplayString() {
		return "<null>";
	}

	@Override
	public Object applyFilter(int alreadyTestedRowCount, IResolvableValue resolvableValue, Object value, IVariableValuePathFilter filter,
			boolean strict, boolean stopAfterFirstMatch) throws ValueResolutionFailure, InterruptedException {
		// A missing filter or a null value gives the value back unfiltered.
		if (filter == null || value == null) {
			return value;
		}
		if (filter instanceof IVariableValueIndex) {
			return applyIndexFilter(alreadyTestedRowCount, resolvableValue, value, (IVariableValueIndex) filter, strict);
		}
		if (filter instanceof IVariableValueProperty) {
			return applyNamedValueFilter(resolvableValue, value, ((IVariableValueProperty) filter).getPropertyName(),
					strict);
		}
		if (filter instanceof IVariableValueCondition) {
			IVariableValueCondition variableValueCondition = (IVariableValueCondition) filter;

			IValue conditionValue = null;
			// A relational expression is not resolved here, so conditionValue stays null and the
			// condition is tested row by row in applyConditionFilter.
			if (!(variableValueCondition.getCondition() instanceof IRelationalExpression)) {
				conditionValue = resolveValue(variableValueCondition.getCondition());
			}

			// A numeric condition result, such as [3], is used as a one-based index, so 3 selects
			// the third element.
			if (conditionValue instanceof IPrimitiveValue && ((IPrimitiveValue) conditionValue).getValue() instanceof BigDecimal) {
				return applyIndexFilter(alreadyTestedRowCount, resolvableValue, value,
						new VariableValueIndex(conditionValue, true), strict);
			}

			if (conditionValue instanceof IPrimitiveValue && ((IPrimitiveValue) conditionValue).getValue() instanceof String) {
				String stringValue = (String) ((IPrimitiveValue) conditionValue).getValue();
				
				int intValue;
				try {
					// A string that parses to a non-negative integer is also a one-based index.
					// Negative or non-numeric strings get -1 and are treated as a key name for
					// maps and named value lists.
					intValue = Integer.parseInt(stringValue);
				} catch (NumberFormatException nfEx) {
					intValue = -1;
				}

				if (intValue >= 0) {
					return applyIndexFilter(alreadyTestedRowCount, resolvableValue, value,
							new VariableValueIndex(ValueFactory.makeValue(intValue), true), strict);
				}

				if (value instanceof java.util.Map) {
					return applyNamedValueFilter(resolvableValue, value, conditionValue, strict);
				}
				if (value instanceof INamedValueListValue) {
					return applyNamedValueFilter(resolvableValue, value, conditionValue, strict);
				}
			}

			// A condition that was resolved above is resolved again for each row here.
			return applyConditionFilter(resolvableValue, value, variableValueCondition, strict, stopAfterFirstMatch);
		}
		throw new ValueResolutionFailure(resolvableValue,
				"Unsupported filter type.  Type: " + filter.getClass().getCanonicalName());
	}

	@Override
	public Object applyFilter(IResolvableValue resolvableValue, Object value, IVariableValuePathFilter filter, boolean strict, boolean stopAfterFirstMatch)
			throws ValueResolutionFailure, InterruptedException {
		// -1 tells applyIndexFilter that no rows have already been tested, so the index is not
		// shifted.
		return this.applyFilter(-1, resolvableValue,value,filter,strict,stopAfterFirstMatch);
	}	
	
	public Object applyIndexFilter(int alreadyTestedRowCount, IResolvableValue resolvableValue, Object value, IVariableValueIndex variableValueIndex, boolean strict)
			throws ValueResolutionFailure, InterruptedException {
		// The index may be a numeric string or any Number. Numbers are cut to an int by intValue,
		// so 2.7 becomes 2.
		IValue indexValue = resolveValue(variableValueIndex.getIndexValue());
		if (!(indexValue instanceof IPrimitiveValue)) {
			throw new ValueResolutionFailure(resolvableValue,
					"The Index value must be numeric.  Type: "
							+ (indexValue == null ? null : indexValue.getClass().getCanonicalName()) + ", value: "
							+ indexValue);
		}
		IPrimitiveValue indexPV = (IPrimitiveValue) indexValue;
		int index;
		
		if (indexPV.getValue() instanceof String) {
			try {
				index = Integer.parseInt((String) indexPV.getValue());
			} catch (NumberFormatException nfEx) {
				throw new ValueResolutionFailure(resolvableValue,
						"The Index value must be numeric.  Type: "
								+ indexPV.getValue().getClass().getCanonicalName() + ", value: "
								+ indexPV.getValue());
			}
			
		} else if (indexPV.getValue() instanceof Number) {
			index = ((Number) indexPV.getValue()).intValue();
		} else {
			throw new ValueResolutionFailure(resolvableValue,
					"The Index value must be numeric.  Type: "
							+ indexPV.getValue().getClass().getCanonicalName() + ", value: "
							+ indexPV.getValue());
		}
		
		// The count of rows already tested is taken off first, and then 1 for one-based indexes.
		// For example, one-based index 5 with 3 rows already tested gives 5 - 3 - 1 = 1, the
		// second element of the list.
		if (alreadyTestedRowCount != -1) {
			index -= alreadyTestedRowCount;
		}		
		
		if (variableValueIndex.isOneBased()) {
			index -= 1;
		}

		List<?> list;
		if (value instanceof java.util.List<?>) {
			list = (List<?>) value;
		} else if (value instanceof IValueListValue) {
			list = ((IValueListValue) value).getValues();
		} else {
			// A single non-list value acts as a one-element list in non-strict mode. Index 0
			// returns the value itself; any other index returns null.
			if (!strict) {
				if (index == 0) {
					return value;
				} else {
					return null;
				}
			}
			throw new ValueResolutionFailure(resolvableValue,
					"The supplied value is not a list.  Type: " + value.getClass().getCanonicalName());
		}

		// In non-strict mode, reading outside the list gives null instead of a failure.
		if (index < 0 || index >= list.size()) {
			if (!strict) {
				return null;
			}
			throw new ValueResolutionFailure(resolvableValue,
					"Index out of bounds.  List size: " + list.size() + ", index: " + index);
		}

		return list.get(index);
	}

	public Object applyConditionFilter(IResolvableValue resolvableValue, Object value, IVariableValueCondition variableValueCondition, boolean strict, boolean stopAfterFirstMatch) throws ValueResolutionFailure, InterruptedException {

		List<?> list;
		if (value instanceof IValueListValue) {
			list = ((IValueListValue) value).getValues();
		} else if (value instanceof java.util.List<?>) {
			list = (List<?>) value;
		} else if (value instanceof INamedValueListValue) {
			// Treat a single named value list as a one-row list
			IValueListValue valueList = ValueFactory.makeValueListValue();
			valueList.addValue((INamedValueListValue) value);
			list = valueList.getValues();
		} else {
			// Without strict mode a value that is not a list is returned unfiltered, without
			// testing the condition.
			if (!strict) {
				return value;
			}
			throw new ValueResolutionFailure(resolvableValue,
					"The supplied value is not a list.  Type: " + value.getClass().getCanonicalName());
		}

		List<Object> matches = new ArrayList<Object>();

		if (list != null) {
			int rowNumber = 0;
			for (Object item : list) {
				rowNumber++;
				// The row is pushed before the condition is resolved, so getCurrentContextObject
				// returns this row while the condition is evaluated. A list that manages row
				// context is told about the row too.
				contextObjectStack.push(item);
				if (list instanceof IRowContextManager) {
					((IRowContextManager) list).pushContextRow(item);
				}
				try {
					logListFiltering("Testing row number " + rowNumber);
					IValue itemResult = resolveValue(variableValueCondition.getCondition());

					// Only a primitive holding Boolean.TRUE counts as a match. False, null and
					// non-boolean results all skip the row.
					if ( (itemResult instanceof IPrimitiveValue) && Boolean.TRUE.equals(((IPrimitiveValue) itemResult).getValue())) {
						logListFiltering("Row number " + rowNumber + " matched");
						matches.add(item);
						if (stopAfterFirstMatch) {
							// We want the first match only.
							return item;
						}
					}
				} finally {
					if (list instanceof IRowContextManager) {
						((IRowContextManager) list).popContextRow(item);
					}
					if (!this.contextObjectStack.isEmpty()) {
						contextObjectStack.pop();
					}
				}
			}
		}

		// No matches give null, one match gives the row itself, and several give a list of rows.
		// Callers must handle all three forms.
		if (matches.isEmpty()) {
			return null;
		}

		if (matches.size() == 1) {
			return matches.get(0);
		}

		return matches;
	}

	public Object applyNamedValueFilter(IResolvableValue resolvableValue, Object value, IValue valueNameValue,
			boolean strict) throws ValueResolutionFailure, InterruptedException {
		// A null name, or a name that resolves to a null primitive, gives null instead of a
		// failure.
		if (valueNameValue == null) {
			return null;
		}
		valueNameValue = resolveValue(valueNameValue);
		if (!(valueNameValue instanceof IPrimitiveValue)) {
			throw new ValueResolutionFailure(resolvableValue,
					"The supplied filter does not resolve to a String.  Type: " + (valueNameValue == null ? null
							: valueNameValue.getClass().getCanonicalName()));
		}
		IPrimitiveValue valueNamePv = (IPrimitiveValue) valueNameValue;
		if (valueNamePv.getValue() == null) {
			return null;
		}
		// The name must resolve to a String. A number here, for example, is rejected rather than
		// converted.
		if (!(valueNamePv.getValue() instanceof String)) {
			throw new ValueResolutionFailure(resolvableValue,
					"The supplied filter does not resolve to a String.  Type: " + (valueNamePv.getValue() == null ? null
							: valueNamePv.getValue().getClass().getCanonicalName()));
		}
		String valueName = (String) valueNamePv.getValue();
		// A missing key gives null in both named value lists and maps. Other parent types,
		// including null, fail.
		if (value instanceof INamedValueListValue) {
			INamedValueListValue nvlv = (INamedValueListValue) value;
			INamedValue nv = nvlv.getNamedValue(valueName);
			if (nv == null) {
				return null;
			}
			return nv.getValue();
		}
		if (value instanceof java.util.Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) value;
			return map.get(valueName);
		}
		throw new ValueResolutionFailure(resolvableValue, "Unsupported parent type for named values filter.  Type: "
				+ (value == null ? null : value.getClass().getCanonicalName()));
	}

	@Override
	public Object getCurrentContextObject() {
		// An empty stack gives null, which is the case outside condition filtering unless a caller
		// pushed a value.
		if (contextObjectStack == null || contextObjectStack.size() == 0) {
			return null;
		}
		return contextObjectStack.peek();
	}

	@Override
	public IValue invokeFunctionCall(IIdentifier id, List<IArgument> arguments)
			throws InterruptedException, ValueResolutionFailure {
		// The invoker is optional in the constructor and can be set later, so calls made before it
		// is set fail here.
		if (this.testFunctionInvoker == null) {
			throw new TestError(this, "invokeFunctionCall", "noController", "The TestFunctionInvoker has not been populated.");
		}
		return this.testFunctionInvoker.invokeFunctionCall(id,arguments);
	}

	@Override
	public String asString(IValue value) {
		// A null value and a primitive holding null both give the evaluation string null.
		if (value == null) {
			return getNullEvaluationString();
		}
		if (value instanceof IPrimitiveValue) {
			IPrimitiveValue portableValue = (IPrimitiveValue) value;
			if (portableValue.getValue() == null) {
				return getNullEvaluationString();
			}
			return portableValue.getValue().toString();
		}
		if (value instanceof IInvalidExpressionValue) {
			IInvalidExpressionValue portableValue = (IInvalidExpressionValue) value;
			return portableValue.getValue();
		}
		if (value instanceof IValueListValue) {
			IValueListValue valueList = (IValueListValue) value;
			if (valueList.getValues() == null) {
				return "[]";
			}
			StringBuilder valueBuilder = new StringBuilder("[");
			for (IValue item : valueList.getValues()) {
				// A comma goes before every item after the first, so a list of 1 and 2 gives
				// [1,2]. Nested lists are converted recursively.
				if (valueBuilder.length() > 1) {
					valueBuilder.append(',');
				}
				valueBuilder.append(asString(item));
			}
			valueBuilder.append(']');
			return valueBuilder.toString();
		}
		if (value instanceof INamedValueListValue) {
			INamedValueListValue namedValueList = (INamedValueListValue) value;
			if (namedValueList.getNamedValues() == null) {
				return "[]";
			}
			StringBuilder valueBuilder = new StringBuilder("[");
			for (IValue item : namedValueList.getNamedValues()) {
				if (valueBuilder.length() > 1) {
					valueBuilder.append(',');
				}
				valueBuilder.append(asString(item));
			}
			valueBuilder.append(']');
			return valueBuilder.toString();
		}
		if (value instanceof INamedValue) {
			INamedValue namedValue = (INamedValue) value;
			// The name is followed directly by the value text, so name id with value 7 gives id7.
			StringBuilder valueBuilder = new StringBuilder(namedValue.getValueName());
			valueBuilder.append(asString(namedValue.getValue()));
			return valueBuilder.toString();
		}
		return value.toString();
	}

	/**
	 * @param value the value to set
	 */
	public void setTestFunctionManager(ITestFunctionManager value) {
		this.testFunctionManager = value;
	}

	@Override
	public void logArithmetic(String message) {
		if (testLogger == null || traceOptions == null) {
			// Not logging
			return;
		}
		// A category threshold of 0 (off) is below currentDepth and hides the message, while
		// Integer.MAX_VALUE (on) shows it at any depth.
		if (traceOptions.getTraceArithmeticOperators() >= currentDepth) {
			testLogger.info(getIndent() + message);
		}
	}

	@Override
	public void logRelational(String message) {
		if (testLogger == null || traceOptions == null) {
			// Not logging
			return;
		}
		if (traceOptions.getTraceRelationalOperators() >= currentDepth) {
			testLogger.info(getIndent() + message);
		}
	}

	@Override
	public void logLogical(String message) {
		if (testLogger == null || traceOptions == null) {
			// Not logging
			return;
		}
		if (traceOptions.getTraceLogicalOperators() >= currentDepth) {
			testLogger.info(getIndent() + message);
		}
	}

	@Override
	public void logFunctionCall(String message) {
		if (testLogger == null || traceOptions == null) {
			// Not logging
			return;
		}
		if (traceOptions.getTraceFunctionCalls() >= currentDepth) {
			testLogger.info(getIndent() + message);
		}
	}

	@Override
	public void logListFiltering(String message) {
		if (testLogger == null || traceOptions == null) {
			// Not logging
			return;
		}
		if (traceOptions.getTraceListFiltering() >= currentDepth) {
			// List filtering messages are written without the indent that the other categories
			// add.
			testLogger.info(message);
		}
	}
	
	private String getIndent() {
		// A fixed two-space indent. It does not grow with depth.
		return "  ";
	}

	/**
	 * Per-category trace thresholds that the log methods compare with currentDepth. Setters allow
	 * thresholds other than the on and off values the constructors choose.
	 */
	public static class TraceOptions {
		private int traceToDepth = 0;
		private int traceArithmeticOperators = 0;
		private int traceRelationalOperators = 0;
		private int traceLogicalOperators = 0;
		private int traceFunctionCalls = 0;
		private int traceListFiltering = 0;

		/**
		 * Turns every category on or off together.
		 */
		public TraceOptions(boolean all) {
			this(all, all, all, all, all);
		}

		public TraceOptions(boolean arithmetic, boolean relational, boolean logical, boolean functionCalls,
				boolean listFiltering) {
			// true maps to Integer.MAX_VALUE, meaning trace at any depth, and false maps to 0,
			// meaning never trace.
			traceArithmeticOperators = arithmetic ? Integer.MAX_VALUE : 0;
			traceRelationalOperators = relational ? Integer.MAX_VALUE : 0;
			traceLogicalOperators = logical ? Integer.MAX_VALUE : 0;
			traceFunctionCalls = functionCalls ? Integer.MAX_VALUE : 0;
			traceListFiltering = listFiltering ? Integer.MAX_VALUE : 0;
		}

		public int getTraceToDepth() {
			return traceToDepth;
		}

		public void setTraceToDepth(int traceToDepth) {
			this.traceToDepth = traceToDepth;
		}

		public int getTraceArithmeticOperators() {
			return traceArithmeticOperators;
		}

		public void setTraceArithmeticOperators(int traceArithmeticOperators) {
			this.traceArithmeticOperators = traceArithmeticOperators;
		}

		public int getTraceRelationalOperators() {
			return traceRelationalOperators;
		}

		public void setTraceRelationalOperators(int traceRelationalOperators) {
			this.traceRelationalOperators = traceRelationalOperators;
		}

		public int getTraceLogicalOperators() {
			return traceLogicalOperators;
		}

		public void setTraceLogicalOperators(int traceLogicalOperators) {
			this.traceLogicalOperators = traceLogicalOperators;
		}

		public int getTraceFunctionCalls() {
			return traceFunctionCalls;
		}

		public void setTraceFunctionCalls(int traceFunctionCalls) {
			this.traceFunctionCalls = traceFunctionCalls;
		}

		public int getTraceListFiltering() {
			return traceListFiltering;
		}

		public void setTraceListFiltering(int traceListFiltering) {
			this.traceListFiltering = traceListFiltering;
		}
		
	}

	/**
	 * @param testFunctionInvoker the testFunctionInvoker to set
	 */
	public void setTestFunctionInvoker(ITestFunctionInvoker testFunctionInvoker) {
		this.testFunctionInvoker = testFunctionInvoker;
	}

	@Override
	public boolean isPasswordVariable(String variableName) {
		// Delegates directly to the provider, with none of the TODAY, NOW or enum fallbacks that
		// getVariable adds.
		return valueProvider.isPasswordVariable(variableName);
	}}
