/*
 * Describes the nullable uiInteraction value type, which has no default value and supports only
 * the operations constraint.
 */
package com.elridor.core.model.base.java;

public class UiInteractionValueType
  extends ValueTypeBase {
	public static final String PORTABLE_TAG = "uiInteractionType";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[] {
			"operations"
	};

	public UiInteractionValueType() {
	}

	public String getName() {
		return "uiInteraction";
	}

	public String getTitle() {
		return "UI Interaction";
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
		// Only String values qualify; their content is not inspected here.
		return value instanceof String;
	}
}
