/*
 * Describes the nullable "boolean" value type, titled "Flag", with no supported constraints and a
 * null default; it accepts only Boolean objects and turns text into Boolean values.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;

public class BooleanValueType extends PrimitiveValueType {
	public static final String PORTABLE_TAG = "booleanType";
	public static final String[] SUPPORTED_CONSTRAINTS = new String[] {  };
	
	@Override
	public String getName() {
		return "boolean";
	}

	@Override
	public String getTitle() {
		return "Flag";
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
		return SUPPORTED_CONSTRAINTS;
	}
	
	@Override
	public boolean accept(Object value) {
		return (value instanceof Boolean);
	}
	
	@Override
	public IValue parse(String value) {
		// Null or empty text gives null. "true" and "false" in any letter case, e.g. "TRUE",
		// become PrimitiveValueImpl wrappers of Boolean.TRUE or Boolean.FALSE. Any other text goes
		// to the superclass parser.
		if (value == null || value.length() == 0) {
			return null;
		} else if ("true".equalsIgnoreCase(value)) {
			return new PrimitiveValueImpl(Boolean.TRUE);
		} else if ("false".equalsIgnoreCase(value)) {
			return new PrimitiveValueImpl(Boolean.FALSE);
		} else {
			return super.parse(value);
		}
	}
	
	@Override
	public void appendAnnotation(StringBuilder toStringBuilder, String indent) {
		toStringBuilder.append(indent).append("@BooleanType");
	}

}
