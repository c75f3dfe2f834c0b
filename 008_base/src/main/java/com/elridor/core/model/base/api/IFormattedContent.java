/*
 * Holds text content together with its MIME type. It is portable under the tag content, can test
 * whether it is empty, and can render itself as an i18n property value.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface IFormattedContent extends IPortable, IWithPropertyChangeSupport {

	public static final String PORTABLE_TAG ="content";

	public String getMimeContentType();
	public void setMimeContentType(String mimeContentType);
	public String getContent();
	public void setContent(String content);	
	
	public String asI18nPropertyValue();
	/**
	 * An overload, not Object.equals: it compares against a given MIME type and content pair.
	 */
	public boolean equals(String mimeContentType, String content);
	public boolean isEmpty();
}
