/*
 * Describes the nullable "button" value type, titled "Button", with a null default and the
 * "target" and "modelBinding" constraints. Any String passes accept, while null or any other type
 * is rejected.
 */
package com.elridor.core.model.base.java;

public class ButtonValueType extends PrimitiveValueType {
	public static final String PORTABLE_TAG = "buttonType";
	public static final String[] SUPPORTED_CONSTRAINTS = new String[] { 
		"target",
		"modelBinding"
	};
	
	public ButtonValueType() {	
	}
	
	@Override
	public String getName() {
		return "button";
	}

	@Override
	public String getTitle() {
		return "Button";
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
		return (value instanceof String);
	}
}
