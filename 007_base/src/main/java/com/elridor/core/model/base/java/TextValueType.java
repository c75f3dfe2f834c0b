/*
 * Describes the nullable value type named "text", which has no default value and a fixed list of
 * constraint names that getValueTypeConstaint can look up.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValidationContext;
import com.elridor.core.model.base.api.IValue;

public class TextValueType extends PrimitiveValueType {
	public static final String PORTABLE_TAG = "textType";

	public static final String[] SUPPORTED_CONSTRAINTS = { "minLength", "maxLength",
			"maxLines", "mimeType", "regex",
			"password" };

	public TextValueType() {
	}

	public String getName() {
		return "text";
	}

	public String getTitle() {
		return "Text";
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
		// Only String instances pass; null fails the instanceof test, so nullability is reported
		// through isNullable instead.
		return value instanceof String;
	}

	@Override
	public void validate(IValidationContext validationContext, IValue argumentValue) {
		// A value that is not primitive, or whose payload is not a String, returns at once without
		// any checks.
		if (!(argumentValue instanceof IPrimitiveValue))
			return;
		IPrimitiveValue primitiveValue = (IPrimitiveValue) argumentValue;
		if (!(primitiveValue.getValue() instanceof String))
			return;
		String stringValue = (String) primitiveValue.getValue();

		int minLength = getValueTypeConstaint("minLength", 0);
		int maxLength = getValueTypeConstaint("maxLength", Integer.MAX_VALUE);
		String regex = getValueTypeConstaint("regex", null);
	}

}
