package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

/**
 * Ties one URL to a test environment and test application pair, where a null name on either side
 * selects the default. The URL and its secure storage node id must both be non-null and non-blank;
 * setters must be given values that keep this true.
 */
public interface IConnectionUrl extends IWithPropertyChangeSupport, IPortable {

	/**
	 * Tag that names this type in its portable form.
	 */
	String PORTABLE_TAG = "connectionUrl";

	/**
	 * Returns the name of test environment associated with this connection URL.
	 * 
	 * @return the name of the test environment, or null for the default (null test
	 *         environment).
	 */
	String getTestEnvironmentName();

	/**
	 * Sets the name of test environment associated with this connection URL.
	 * 
	 * @param testEnvironmentName the name of the test environment, or null for the
	 *                            default (null test environment).
	 */
	void setTestEnvironmentName(String testEnvironmentName);

	/**
	 * Returns the name of test application associated with this connection URL.
	 * 
	 * @return the name of the test application, or null to use the default.
	 */
	String getTestApplicationName();

	/**
	 * Sets the name of test application associated with this connection URL.
	 * 
	 * @param testApplicationName the name of the test application, or null to use
	 *                            the default.
	 */
	void setTestApplicationName(String testApplicationName);

	/**
	 * Return the URL.
	 * Is guaranteed to be non-null and non-blank.
	 */
	String getUrl();

	/**
	 * Set the URL.
	 * Must not be null or blank.
	 */
	void setUrl(String url);

	/**
	 * Return the secure storage node id for the URL.
	 * Is guaranteed to be non-null and non-blank.
	 */
	String getSecureStorageNodeId();

	/**
	 * Set the secure storage node id for the URL.
	 * Must not be null or blank.
	 */
	void setSecureStorageNodeId(String secureStorageNodeId);
	
}
