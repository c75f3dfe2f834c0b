/*
 * Reports a ConnectionErrorCode, building its message and remedial action on demand from that
 * code's templates. Values added through the chaining property method are stored per
 * ConnectionErrorProperty, and both getters replace each {NAME} token with the matching value's
 * string form. Tokens without a stored property stay as written.
 */
package com.elridor.core.connection.api;

import com.elridor.core.model.base.api.IHasRemedialAction;
import com.elridor.core.model.base.api.exceptions.IMessageWrapperException;
import com.elridor.core.support.java.MessageSupport;

import java.util.HashMap;
import java.util.Map;

public class ConnectionException extends Exception implements IMessageWrapperException, IHasRemedialAction
{
	private static final long serialVersionUID = 2414229202482536410L;
	private ConnectionErrorCode errorCode;
	private Map<ConnectionErrorProperty,Object> properties;
	
	/**
	 * Only this constructor preloads the documentation base URL, so the remedial action's link
	 * token resolves; with the cause-taking constructor it stays literal unless property is
	 * called.
	 */
	public ConnectionException(ConnectionErrorCode errorCode)
	{
		this(errorCode, null);
		this.property(ConnectionErrorProperty.PROVAR_DOCUMENTATION_BASEURL, MessageSupport.PROVAR_DOCUMENTATION_BASEURL);
	}
	
	public ConnectionException(ConnectionErrorCode errorCode, Throwable cause)
	{
		super(cause);
		this.errorCode = errorCode;
	}

	public ConnectionException property(ConnectionErrorProperty property, Object value)
	{
		// Created on first use; while it is still null, substituteProperties returns the text
		// unchanged.
		if (this.properties == null)
		{
			this.properties = new HashMap<>();
		}
		this.properties.put(property,  value);
		return this;
	}
	
	@Override
	public String getMessage()
	{
		String message = errorCode.getMessage();
		message = substituteProperties(message);
		return message;
	}

	@Override
	public String getRemedialAction()
	{
		String remedialAction = errorCode.getRemedialAction();
		remedialAction = substituteProperties(remedialAction);
		return remedialAction;
	}

	private String substituteProperties(String message)
	{
		if (this.properties != null && message != null)
		{
			for (Map.Entry<ConnectionErrorProperty,Object> propertyEntry: this.properties.entrySet())
			{
				String propertyValue = propertyEntry.getValue() == null ? "null": propertyEntry.getValue().toString();
				// The char '{' joins with the String name, giving "{NAME}". replace swaps every
				// occurrence, so a base URL of "u" turns "{NAME}/x" into "u/x".
				message = message.replace('{' + propertyEntry.getKey().name() + '}',  propertyValue);
			}
		}
		return message;
	}
	
}
