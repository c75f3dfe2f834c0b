package com.elridor.core.connection.api;

/**
 * Implemented by classes that notify IConnectionStateListener events.
 *
 */
public interface IHasConnectionModelStateListener
{
	/**
	 * Registration here takes no connection name, unlike the service's methods.
	 */
	void addConnectionModelStateListener(IConnectionStateListener connectionListener);
	void removeConnectionModelStateListener(IConnectionStateListener connectionListener);
}
