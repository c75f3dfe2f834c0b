/*
 * Portable message part that pairs a content-type string with its IValue content.
 */
package com.elridor.core.model.base.api;

public interface IMessagePart extends IPortable, IValue {
	String getContentType();

	void setContentType(String contentType);

	IValue getContent();

	void setContent(IValue content);
}
