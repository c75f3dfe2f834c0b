/*
 * Holds a piece of text together with its MIME content type and fires property changes when either
 * is set. Both fields are read and written through the portable serializer. Equality and hashing
 * use only the two strings. The static helpers return null instead of an instance for null or
 * empty input.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class FormattedContentImpl extends PropertyChangeBase implements IFormattedContent, IPortable
{
	private String mimeContentType;
	private String content;
	
	/**
	 * Constructor for use in portable framework. Instances should be made
	 * with static helpers.
	 */
	public FormattedContentImpl()
	{
	}
	
	public FormattedContentImpl(String content)
	{
		this(MimeType.Html, content);
	}
	
	public FormattedContentImpl(MimeType mimeType, String content)
	{
		// Assertions only run when enabled with -ea; otherwise a null argument is stored as given.
		assert mimeType != null;
		assert content != null;

		this.mimeContentType = mimeType.getContentType();
		this.content = content;
	}
	
	public FormattedContentImpl(String contentType, String content)
	{
		assert contentType != null;
		assert content != null;

		this.mimeContentType = contentType;
		this.content = content;
	}

	@Override
	public String getMimeContentType()
	{
		return mimeContentType;
	}

	@Override
	public void setMimeContentType(String mimeContentType)
	{
		String oldMimeContentType = this.mimeContentType;
		this.mimeContentType = mimeContentType; 
		firePropertyChange("mimeContentType", oldMimeContentType, this.mimeContentType);
	}

	@Override
	public String getContent()
	{
		return content;
	}

	@Override
	public void setContent(String content)
	{
		// Empty content is stored as null, and a change from null to null fires no event.
		if (content != null && content.isEmpty())
		{
			content = null;
		}
		if (content == null && this.content == null)
		{
			return;
		}
		String oldContent = this.content;
		this.content = content; 
		firePropertyChange("content", oldContent, this.content);
	}

	@Override
	public String asI18nPropertyValue()
	{
		// String concatenation renders a null field as the word null; for example, type text/plain
		// with null content gives text/plain:null.
		return mimeContentType + ':' + content;
	}

	@Override
	public boolean equals(String mimeContentType, String content)
	{
		if (stringEquals(this.mimeContentType, mimeContentType) && 
			stringEquals(this.content, content))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object object)
	{
		// Any IFormattedContent implementation can compare equal, not only this class; hashCode
		// uses the same two fields, so instances of this class that are equal hash alike.
		if (!(object instanceof IFormattedContent))
		{
			return false;
		}
		IFormattedContent formattedContent = (IFormattedContent)object;
		if (stringEquals(this.mimeContentType, formattedContent.getMimeContentType()) && 
			stringEquals(this.content, formattedContent.getContent()))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int result = mimeContentType == null ? 0 : mimeContentType.hashCode();
		return 31 * result + (content == null ? 0 : content.hashCode());
	}

	private boolean stringEquals(String s1, String s2)
	{
		if (s1 == null)
		{
			if (s2 == null)
			{
				return true;
			}
			return false;
		}
		return s1.equals(s2);
	}
	
	@Override
	public String toString()
	{
		return "FormattedContent{" +
				"mimeContentType=" + mimeContentType +
				", content=" + content +
				'}';
	}

	public static FormattedContentImpl forHtml(String htmlString)
	{
		return htmlString == null || htmlString.isEmpty() ? null : new FormattedContentImpl(MimeType.Html, htmlString);
	}
	
	public static FormattedContentImpl forText(String textString)
	{
		return textString == null || textString.isEmpty() ? null : new FormattedContentImpl(MimeType.Text, textString);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		// Field ids 1 and 2 and the defaults passed here match those used by toPortable.
		this.mimeContentType = serializer.getString(1, "mime", FieldPlacement.AsAttribute, "text/html");
		this.content = serializer.getString(2, "content", FieldPlacement.AsContent, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(mimeContentType, 1, "mime", FieldPlacement.AsAttribute, "text/html");
		serializer.put(content, 2, "content", FieldPlacement.AsContent, null);
	}

	@Override
	public boolean isEmpty()
	{
		// Whitespace-only content counts as empty here, even though setContent keeps it as it is.
		if (this.content == null || this.content.trim().isEmpty())
		{
			return true;
		}
		return false;
	}
}
