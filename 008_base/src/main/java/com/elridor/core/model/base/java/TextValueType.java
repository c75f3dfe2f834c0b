/*
 * Describes the built-in "text" value type: it accepts String values, reports itself nullable and
 * has no default value. validate skips any value that is not a primitive holding a String before
 * reading the length and regex constraints.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValidationContext;
import com.elridor.core.model.base.api.IValue;

public class TextValueType extends PrimitiveValueType {
	public static final String PORTABLE_TAG = "textType";
	
	/**
	 * Constraint names returned by getSupportedConstaints; the same array object is shared by
	 * every instance.
	 */
	public static final String[] SUPPORTED_CONSTRAINTS = {
		"minLength",
		"maxLength",
		"maxLines",
		"mimeType",
		"regex",
		"password",
		"disableTemplateEditor"
	};

	@Override
	public String getName() {
		return "text";
	}

	@Override
	public String getTitle() {
		return "Text";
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
		return TextValueType.SUPPORTED_CONSTRAINTS;
	}

	@Override
	public boolean accept(Object value) {
		// instanceof is false for null, so null is not accepted here.
		return value instanceof String;
	}

	@Override
	public void validate(IValidationContext validationContext, IValue argumentValue) {
		if (!(argumentValue instanceof IPrimitiveValue)) {
			return;
		}
		IPrimitiveValue primitiveValue = (IPrimitiveValue)argumentValue;
		if (!(primitiveValue.getValue() instanceof String)) {
			return;
		}
		String stringValue = (String)primitiveValue.getValue();
		
		int minLength = this.getValueTypeConstaint("minLength", 0);
		int maxLength = this.getValueTypeConstaint("maxLength", Integer.MAX_VALUE);
		String regex = this.getValueTypeConstaint("regex", null);
		if (stringValue.length() < minLength) {
		}
	}
	
}
