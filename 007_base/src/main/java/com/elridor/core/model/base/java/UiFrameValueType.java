/*
 * Describes the nullable uiFrame value type, which declares no constraints and has no default
 * value.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;

public class UiFrameValueType  extends ValueTypeBase
{
	public static final String PORTABLE_TAG = "frameType";

	public static final String[] SUPPORTED_CONSTRAINTS = new String[0];

	public UiFrameValueType()
	{
	}

	public String getName()
	{
		return "uiFrame";
	}

	public String getTitle()
	{
		return "UI Frame";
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
	public IValue parse(String value)
	{
		// No text is parsed into a frame value, and accept below rejects every object, so such
		// values never come from conversion here.
		return null;
	}

	@Override
	public boolean accept(Object argValue)
	{
		return false;
	}

	@Override
	public String toSummaryString()
	{
		return this.getTitle();
	}
}
