/*
 * One URL for a connection, tied to a test environment name and a test application name, plus a
 * secure storage node id and a list of custom headers. It is serialised under the connectionUrl
 * tag in the settings path shown.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IConnectionUrl extends IWithPropertyChangeSupport, IPortable {
	
	/**
	 * The XML identifier to use for this object in the /settings/connectionClasses/connectionClass/connection/connectionUrl element
	 */
	String PORTABLE_TAG = "connectionUrl";
	
	String getTestEnvironmentName();
	void setTestEnvironmentName(String testEnvironmentName);
	
	String getTestApplicationName();
	void setTestApplicationName(String testApplicationName);
	
	String getUrl();
	void setUrl(String url);
	
	String getSecureStorageNodeId();
	void setSecureStorageNodeId(String secureStorageNodeId);

	List<ICustomHeader> getCustomHeaders();
	void setCustomHeaders(List<ICustomHeader> headers);
}
