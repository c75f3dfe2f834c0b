package com.elridor.core.model.base.api;

/**
 * Formatted content is used to store fields such as Description and Summary together with their MIME content type.
 */
public interface IFormattedContent {
	String getMimeContentType();

	void setMimeContentType(String mimeContentType);

	String getContent();

	void setContent(String content);

	String asI18nPropertyValue();

	/**
	 * This is an overload, not an override of Object.equals, so collections and Objects.equals
	 * never call it.
	 */
	boolean equals(String contentType, String content);
}
