/*
 * Holds one URL entry for a connection: the test environment and application it applies to, the
 * URL itself, a secure-storage node id and a list of custom headers. Each setter fires a property
 * change with old and new value, which an owning connection can listen to. fromPortable and
 * toPortable map these five values to portable fields 1 to 5, with the strings as attributes and
 * the header list as an element.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.IConnectionUrl;
import com.elridor.core.model.test.api.ICustomHeader;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;

/**
 * Implementation of IConnectionUrl
 *
 */

public class ConnectionUrlImpl extends PropertyChangeBase implements IConnectionUrl {



    private  String testEnvironmentName;
	private  String testApplicationName;
	private  String url;
	private  String secureStorageNodeId;

	private List<ICustomHeader> customHeaders;
    
	public ConnectionUrlImpl() {
	}


	/**
	 * Get environment name
	 */
	@Override
	public String getTestEnvironmentName() {
		return this.testEnvironmentName;
	}

	/**
	 * Set environment name
	 */
	@Override
	public void setTestEnvironmentName(final String name) {
		final String oldName = this.testEnvironmentName;
		this.testEnvironmentName = name;
		firePropertyChange("testEnvironmentName", oldName, name);
	}


	/**
	 * Get application name
	 */
	@Override
	public String getTestApplicationName() {
		return this.testApplicationName;
	}

	/**
	 * Set application name
	 */
	@Override
	public void setTestApplicationName(final String name) {
		final String oldName = this.testApplicationName;
		this.testApplicationName = name;
		firePropertyChange("testApplicationName", oldName, name);
	}

	/**
	 * Get URL
	 */
	@Override
	public String getUrl() {
		return this.url;
	}

	/**
	 * Set URL
	 */
	@Override
	public void setUrl(final String url) {
		final String oldUrl = this.url;
		this.url = url;
		firePropertyChange("url", oldUrl, url);
	}



	/**
	 * Read connection URL from portable format
	 *
	 * @param serializer    Value serializer
	 *
	 * @return Serialized value
	 */
	public Object fromPortable(final IPortableSerializer serializer) {
		// Fields are assigned directly while reading, so no change events fire. Numbers and names
		// must match toPortable exactly, or saved data will not load back into the same fields.
		this.testEnvironmentName = serializer.getString(1, "envName", IPortable.FieldPlacement.AsAttribute, null);
		this.testApplicationName = serializer.getString(2, "appName", IPortable.FieldPlacement.AsAttribute, null);
		this.url = serializer.getString(3, "url", IPortable.FieldPlacement.AsAttribute, null);
		this.secureStorageNodeId = serializer.getString(4, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
		// The header list is stored exactly as the serializer returns it.
		this.customHeaders = serializer.getList(5, "customHeaders", IPortable.FieldPlacement.AsElement, null);

		return this;
	}

	/**
	 * Save connection URL to portable format
	 * @param serializer    Value serializer
	 */
	public void toPortable(final IPortableSerializer serializer) {
		serializer.put(this.testEnvironmentName, 1, "envName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.testApplicationName, 2, "appName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.url, 3, "url", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.secureStorageNodeId, 4, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.customHeaders, 5, "customHeaders", IPortable.FieldPlacement.AsElement, null);
	}


    @Override
	public String getSecureStorageNodeId() {
    	return this.secureStorageNodeId;
	}
	
    @Override
	public void setSecureStorageNodeId(final  String nodeId ) {
    	// The old value is captured before the assignment so listeners receive both old and new.
    	String oldNodeId = this.secureStorageNodeId;
		this.secureStorageNodeId  = nodeId;
		firePropertyChange("secureStorageNodeId",oldNodeId, nodeId);
	}

    @Override
	public List<ICustomHeader> getCustomHeaders() {
		return this.customHeaders;
	}

    @Override
	public void setCustomHeaders(List<ICustomHeader> customHeaders) {
		// Only replacing the list reference raises this event. Later changes made inside the list
		// raise none here.
		List<ICustomHeader> oldCustomHeaders = this.customHeaders;
		this.customHeaders = customHeaders;
		firePropertyChange("customHeaders",oldCustomHeaders, customHeaders);
	}

}
