/*
 * Describes the nullable "condition" value type, which has no supported constraints and a null
 * default; accept admits only String or Boolean objects.
 */
package com.elridor.core.model.base.java;

public class ConditionValueType extends ValueTypeBase {

	public static final String PORTABLE_TAG = "conditionType";

	public static final String[] SUPPORTED_CONSTRAINTS = {};

	@Override
	public String getName() {
		return "condition";
	}

	@Override
	public String getTitle() {
		return "Condition";
	}

	@Override
	public boolean isNullable() {
		return true;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public String[] getSupportedConstaints() {
		return ConditionValueType.SUPPORTED_CONSTRAINTS;
	}

	@Override
	public boolean accept(Object value) {
		// null is an instance of neither, so accept rejects it even though isNullable returns
		// true.
		if (!(value instanceof String) && !(value instanceof Boolean))
			return false;
		return true;
	}

}
