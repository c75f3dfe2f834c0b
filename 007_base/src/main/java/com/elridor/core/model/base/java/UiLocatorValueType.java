/*
 * Describes the nullable uiLocator value type, titled as a component locator, which has no default
 * value and supports only the operations constraint.
 */
package com.elridor.core.model.base.java;

public class UiLocatorValueType
  extends ValueTypeBase {
	public static final String PORTABLE_TAG = "uiLocatorType";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[] {
			"operations"
	};

	public UiLocatorValueType() {
	}

	public String getName() {
		return "uiLocator";
	}

	public String getTitle() {
		return "UI Component Locator";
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
		// Accepts any String, including an empty one; null and non-String objects return false.
		return value instanceof String;
	}
}
