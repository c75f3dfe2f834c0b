/*
 * Describes the nullable "time" value type, which has a null default and no supported constraints,
 * and accepts only java.util.Date instances, subclasses included.
 */
package com.elridor.core.model.base.java;

import java.util.Date;

public class TimeValueType extends PrimitiveValueType {

	public final static String PORTABLE_TAG = "timeType";

	public final static String VALUE_TYPE_ID = "time";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[] {};

	@Override
	public String getName() {
		return VALUE_TYPE_ID;
	}

	@Override
	public String getTitle() {
		return "Time";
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
		return TimeValueType.SUPPORTED_CONSTRAINTS;
	}

	@Override
	public boolean accept(Object value) {
		return (value instanceof Date);
	}

}
