/*
 * Describes the nullable uiGesture value type, which has no default value and supports only the
 * operations constraint.
 */
package com.elridor.core.model.base.java;

public class UiGestureValueType
  extends ValueTypeBase {
	public static final String PORTABLE_TAG = "uiGestureType";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[] {
			"operations"
	};

	public UiGestureValueType() {
	}

	public String getName() {
		return "uiGesture";
	}

	public String getTitle() {
		return "UI Gesture";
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
		// Any String is accepted without checking its form; null and other types are rejected.
		return value instanceof String;
	}
}
