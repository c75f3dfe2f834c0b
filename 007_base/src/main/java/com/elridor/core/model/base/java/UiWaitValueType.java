/*
 * Describes the nullable uiWait value type, which declares no constraints and has no default
 * value.
 */
package com.elridor.core.model.base.java;

public class UiWaitValueType
  extends ValueTypeBase {
	public static final String PORTABLE_TAG = "uiWaitType";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[0];

	public UiWaitValueType() {
	}

	public String getName() {
		return "uiWait";
	}

	public String getTitle() {
		return "UI Wait";
	}

	public boolean isNullable() {
		return true;
	}

	public Object getDefaultValue() {
		return null;
	}

	public String[] getSupportedConstaints() {
		return SUPPORTED_CONSTRAINTS;
	}

	@Override
	public boolean accept(Object value) {
		// Accepts any String instance; null and all other types return false.
		return value instanceof String;
	}
}
