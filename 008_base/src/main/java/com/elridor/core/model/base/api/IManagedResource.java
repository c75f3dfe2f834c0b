package com.elridor.core.model.base.api;

/**
 * Interface to be implemented by any test artifact that is cached for the duration of a
 * test execution and must be closed at the end.
 */
public interface IManagedResource {

	/**
	 * Get the resource type title: e.g. Database Connection, REST Connection, API Connection...
	 * @return the title
	 */
	String getResourceTypeTitle();

	/**
	 * Get the connection state: closed, connected, error and optionally an error message.
	 * @return the connection state
	 */
	IConnectionState getConnectionState();

	/**
	 * Closes the resource using the current run time configuration, as required once the test
	 * execution ends.
	 */
	void close(IRuntimeConfiguration runTimeConfiguration);

	/**
	 * Pair each call with release(); isReferenced() tells whether any reference remains.
	 */
	void reference();

	void release();

	boolean isReferenced();

}
