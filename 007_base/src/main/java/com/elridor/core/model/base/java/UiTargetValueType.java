/*
 * Describes the nullable uiTarget value type, titled UI Screen, which has an empty constraint list
 * and no default value.
 */
package com.elridor.core.model.base.java;

public class UiTargetValueType
  extends ValueTypeBase
{
	public static final String PORTABLE_TAG = "uiTargetType";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[]{};

	public UiTargetValueType()
	{
	}

	public String getName()
	{
		return "uiTarget";
	}

	public String getTitle()
	{
		return "UI Screen";
	}

	public boolean isNullable()
	{
		return true;
	}

	public Object getDefaultValue()
	{
		return null;
	}

	public String[] getSupportedConstaints()
	{
		return SUPPORTED_CONSTRAINTS;
	}

	@Override
	public boolean accept(Object value)
	{
		// Any String is accepted as it is; null and other types are not.
		return value instanceof String;
	}
}
