/*
 * Describes Salesforce lookup values: nullable, null by default, with one supported constraint.
 * accept admits only String instances, and a null value fails that check. The type reports itself
 * as not general purpose.
 */
package com.elridor.core.model.base.java;

public class SfLookupValueType extends PrimitiveValueType 
{
	/**
	 * Lists objectNames as the only constraint name this type supports.
	 */
	public final static String[] SUPPORTED_CONSTRAINTS = 
		{ "objectNames"
		};

	public final static String  PORTABLE_TAG = "sfLookupType";

	@Override
	public String getName()
	{
		return "sfLookup";
	}

	@Override
	public String getTitle()
	{
		return "Lookup";
	}

	@Override
	public boolean isNullable()
	{
		return true;
	}

	@Override
	public Object getDefaultValue() 
	{
		return null;
	}

	@Override
	public String[] getSupportedConstaints() 
	{
		return SUPPORTED_CONSTRAINTS;
	}
	
	@Override
	public boolean accept( Object value )
	{
		return value instanceof String;
	}	
	
	/**
	 * Returns false, unlike the inherited default that may apply to other value types.
	 */
	@Override
	public boolean isGeneralPurpose()
	{
		return false;
	}
}
