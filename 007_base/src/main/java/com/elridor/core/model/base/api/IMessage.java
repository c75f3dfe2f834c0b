/*
 * Portable message value. It holds a receive time, message and correlation ids, body parts keyed
 * by content type, and headers and properties, each kept in a named-value list. Headers and
 * properties offer a single lookup by name and a list lookup, because one name can match several
 * entries.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IMessage extends IPortable, IValue {
	long getReceivedUtc();

	void setReceivedUtc(long receivedUtc);

	String getMessageId();

	void setMessageId(String messageId);

	String getCorrelationId();

	void setCorrelationId(String correlationId);

	List<IMessagePart> getBodyParts();

	/**
	 * Picks the body part whose content type matches the argument.
	 */
	IMessagePart getBodyPart(String contentType);

	void setBodyParts(List<IMessagePart> bodyParts);

	void addBodyPart(IMessagePart messagePart);

	/**
	 * Convenience form that builds a part from a content type and a value, instead of passing a
	 * ready IMessagePart.
	 */
	void addBodyPart(String contentType, IValue content);

	INamedValueListValue getHeaders();

	INamedValue getHeader(String headerName);

	List<INamedValue> getHeaders(String headerName);

	void setHeaders(INamedValueListValue headers);

	void addHeader(INamedValue header);

	void removeHeader(INamedValue header);

	INamedValueListValue getProperties();

	INamedValue getProperty(String propertyName);

	List<INamedValue> getProperties(String propertyName);

	void setProperties(INamedValueListValue properties);

	void addProperty(INamedValue property);

	void removeProperty(INamedValue property);
}
