/*
 * Describes the nullable "url" type, whose default is null. It accepts any String and lists
 * permittedSchemes as its single supported constraint.
 */
package com.elridor.core.model.base.java;

public class UrlValueType extends ValueTypeBase {
	public static final String PORTABLE_TAG = "urlType";
	public static final String[] SUPPORTED_CONSTRAINTS = {
		"permittedSchemes",
	};


	@Override
	public String getName() {
		return "url";
	}

	@Override
	public String getTitle() {
		return "URL";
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
		// Only the Java type is checked here, so an empty or malformed string is accepted.
		return value instanceof String;
	}
}
