/*
 * Describes REST target values: nullable, null by default, no supported constraints, and a value
 * is accepted only when it is a String.
 */
package com.elridor.core.model.base.java;

public class RestTargetValueType extends ValueTypeBase {

	public final static String[] SUPPORTED_CONSTRAINTS = {};
	public final static String  PORTABLE_TAG = "restTargetType";
	
	@Override
	public String getName() {
		return "restTarget";
	}

	@Override
	public String getTitle() {
		return "REST Target";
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
	public boolean accept( Object value )
	{
		// instanceof is false for null, so this returns false for null even though isNullable
		// returns true.
		return value instanceof String;
	}
}
