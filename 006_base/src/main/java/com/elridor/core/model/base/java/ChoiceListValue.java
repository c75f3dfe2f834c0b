package com.elridor.core.model.base.java;

/**
 * One choice offered by an IChoiceListValuesSource: the value stored for the parameter and the
 * text shown for it (null when the source has none).
 */
public class ChoiceListValue {

	private final String internalValue;
	private final String displayValue;

	public ChoiceListValue(String internalValue, String displayValue) {
		this.internalValue = internalValue;
		this.displayValue = displayValue;
	}

	public String getInternalValue() {
		return internalValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
