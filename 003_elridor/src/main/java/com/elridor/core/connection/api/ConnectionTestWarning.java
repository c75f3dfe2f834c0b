package com.elridor.core.connection.api;

/**
 * Exception carrying a warning raised while testing a connection.
 *
 */
public class ConnectionTestWarning extends Exception
{
	public ConnectionTestWarning(String message)
	{
		super(message);
	}
}
