/*
 * Holds a connection's name, test environment name, URL and secure property map, plus a cache
 * state and feedback text. The first four are copied to and from a portable serializer. Only the
 * cache state setter reports changes through firePropertyChange; every other setter assigns
 * silently. Secure properties are written as a named-value list element, converted with
 * NamedValueListValueImpl.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;

import java.util.Map;

public class ConnectionDetailsImpl extends PropertyChangeBase implements IConnectionDetails {

    public static final String PORTABLE_TAG = "connectionDetails";

    private String name;
    private String testEnvironmentName;
    private String urlString;
    private Map<String, String> secureProperties;
    /**
     * Starts as NotCached, so a new instance reports that state before any setter runs.
     */
    private ConnectionCacheState connectionCacheState = ConnectionCacheState.NotCached;
    private String connectionCacheFeedback;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTestEnvironmentName() {
        return testEnvironmentName;
    }

    @Override
    public String getUrlString() {
        return urlString;
    }

    @Override
    public Map<String, String> getSecureProperties() {
        // The map is returned by reference, so changes a caller makes to it also change this
        // object's properties.
        return secureProperties;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTestEnvironmentName(String testEnvironmentName) {
        this.testEnvironmentName = testEnvironmentName;
    }

    @Override
    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void setSecureProperties(Map<String, String> secureProperties) {
        this.secureProperties = secureProperties;
    }

    @Override
    public ConnectionCacheState getConnectionCacheState() {
        return connectionCacheState;
    }

    @Override
    public void setConnectionCacheState(ConnectionCacheState connectionCacheState) {
        // The old value is captured before assignment so that listeners receive both the previous
        // and the new state under the property name connectionCacheState.
        final ConnectionCacheState oldValue = this.connectionCacheState;
        this.connectionCacheState = connectionCacheState;
        firePropertyChange("connectionCacheState", oldValue, connectionCacheState);
    }

    @Override
    public String getConnectionCacheFeedback() {
        return connectionCacheFeedback;
    }

    @Override
    public void setConnectionCacheFeedback(String connectionCacheFeedback) {
        this.connectionCacheFeedback = connectionCacheFeedback;
    }

    /* IPortable */

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Field numbers 1 to 3 and their names must match those in toPortable, because both sides
        // address the same slots; the URL is stored under the name url.
        this.name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.testEnvironmentName = serializer.getString(2, "testEnvironmentName", IPortable.FieldPlacement.AsAttribute, null);
        this.urlString = serializer.getString(3, "url", IPortable.FieldPlacement.AsAttribute, null);

        // The element is cast to the concrete NamedValueListValueImpl. When the element is absent,
        // the current secureProperties value is left as it was rather than cleared.
        NamedValueListValueImpl namedValueList =
                (NamedValueListValueImpl) serializer.getPortable(4, "secureProperties", "namedValues", IPortable.FieldPlacement.AsElement, null);
        if (namedValueList != null) {
            this.secureProperties = namedValueList.toMap();
        }
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {

        serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(testEnvironmentName, 2, "testEnvironmentName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(urlString, 3, "url", IPortable.FieldPlacement.AsAttribute, null);
        // Cache state and feedback are not written, so an instance read back from this form has
        // NotCached and null for them.
        INamedValueListValue namedValueList = NamedValueListValueImpl.fromMap(secureProperties);
        serializer.put(namedValueList, 4, "secureProperties", "namedValues", IPortable.FieldPlacement.AsElement, null);
    }

}
