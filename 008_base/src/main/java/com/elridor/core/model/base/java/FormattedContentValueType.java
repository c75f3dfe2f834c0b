/*
 * Describes the nullable value type for formatted content, reported under the id formattedContent,
 * with mimeType and reader as its supported constraints.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.MimeContentType;

public class FormattedContentValueType extends PrimitiveValueType
{
	public static final String PORTABLE_TAG = "formattedContentType";
	
	public static final String VALUE_TYPE_ID = "formattedContent";
	public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "mimeType", "reader" };

	@Override
	public String getName()
	{
		return VALUE_TYPE_ID;
	}

	@Override
	public String getTitle()
	{
		return "Formatted Content";
	}
	
	@Override
	public boolean isNullable()
	{
		return true;
	}
	
	@Override
	public Object getDefaultValue()
	{
		return MimeContentType.Text.getContentTypeCode();
	}

	@Override
	public String[] getSupportedConstaints()
	{
		return SUPPORTED_CONSTRAINTS;
	}

	@Override
	public boolean accept(Object value)
	{
		// Accepts any String, including an empty one, and rejects null and every other type.
		return value instanceof String;
	}
}
