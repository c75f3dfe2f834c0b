/*
 * Records one connection's runtime state as a value: its title, the variable and scope it is bound
 * to, its connection details, a status with text, collected messages and named integer counters,
 * plus an optional managed resource id. The base class's portable fields are read and written
 * first, then this class's fields under numbers 20 to 32. Counters live in a map, except the
 * message counter, which is derived from the messages list. Messages and counters both start null
 * and are created on the first add, set or increment.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.ValueScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionStateImpl extends AbstractValue implements IConnectionState {

    public static final String PORTABLE_TAG = "connectionState";

    private String title;
    private String variableName;
    private ValueScope variableScope;
    private IConnectionDetails connectionDetails;
    private ConnectionStatus connectionStatus;
    private String statusString;
    private List<IMessage> messages;
    private Map<String, Integer> counters;

    private String messageTitle;
    private String managedResourceId;

    public ConnectionStateImpl () {
    }

    /**
     * Uses one sequence number for both created and updated, so the two start equal, and makes the
     * state mutable. The no-argument constructor leaves these to the base class.
     */
    public ConnectionStateImpl(int createdUpdatedSeq) {
        setCreatedUpdateSeq(createdUpdatedSeq);
        setUpdatedUpdateSeq(createdUpdatedSeq);
        setValueMutability(ValueMutability.Mutable);
    }


    @Override
    public String getTitle () {
        return this.title;
    }

    @Override
    public void setTitle (String title) {
        this.title = title;
    }

    @Override
    public String getMessageTitle () {
        return this.messageTitle;
    }

    @Override
    public void setMessageTitle (String messageTitle) {
        this.messageTitle = messageTitle;
    }

    @Override
    public String getVariableName () {
        return this.variableName;
    }

    @Override
    public void setVariableName (String name) {
        this.variableName = name;
    }

    @Override
    public ValueScope getValueScope () {
        return this.variableScope;
    }

    @Override
    public void setValueScope (ValueScope scope) {
        this.variableScope = scope;
    }

    @Override
    public IConnectionDetails getConnectionDetails () {
        return this.connectionDetails;
    }

    @Override
    public void setConnectionDetails(IConnectionDetails connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    @Override
    public ConnectionStatus getConnectionStatus () {
        return this.connectionStatus;
    }

    @Override
    public void setConnectionStatus (ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @Override
    public String getStatusString () {
        return this.statusString;
    }

    @Override
    public void setStatusString (String statusString) {
        this.statusString = statusString;
    }

    /**
     * Sets both parts through their setters so the pair changes together in one call.
     */
    @Override
    public void setStatus(ConnectionStatus connectionStatus, String statusString) {
        setConnectionStatus(connectionStatus);
        setStatusString(statusString);

    }

    @Override
    public List<IMessage> getMessages () {
        return this.messages;
    }

    @Override
    public void setMessages (List<IMessage> messages) {
        this.messages = messages;
    }

    @Override
    public void addMessage (IMessage message) {
        // The list is created on the first add; a list passed to setMessages is appended to
        // directly.
        if (this.messages == null) {
            this.messages = new ArrayList<IMessage>();
        }
        this.messages.add(message);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Base fields are read before this class's fields, matching the order used in toPortable.
        super.fromPortable(serializer);

        this.title = serializer.getString(20, "title", IPortable.FieldPlacement.AsAttribute, null);
        this.variableName = serializer.getString(21, "variableName", IPortable.FieldPlacement.AsAttribute, null);
        // ValueScope.Test is passed as the default name. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException. The status on the next line likewise
        // defaults to Open.
        this.variableScope = ValueScope.valueOf(serializer.getString(22, "variableScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name()));
        this.connectionStatus = ConnectionStatus.valueOf(serializer.getString(23, "status", IPortable.FieldPlacement.AsAttribute, ConnectionStatus.Open.name()));
        this.statusString = serializer.getString(24, "statusString", IPortable.FieldPlacement.AsAttribute, null);

        this.managedResourceId = serializer.getString(25, "managedResourceId", IPortable.FieldPlacement.AsAttribute, null);
        this.messageTitle = serializer.getString(26, "messageTitle", IPortable.FieldPlacement.AsAttribute, null);

        this.connectionDetails = (IConnectionDetails) serializer.getPortable(30, "connectionDetails", "connectionDetails", IPortable.FieldPlacement.AsElement, null);
        this.messages = serializer.getList(31, "messages", IPortable.FieldPlacement.AsElement, null);

        // When no counters element is present, the existing counters map is kept unchanged.
        INamedValueListValue countersNV = (INamedValueListValue) serializer.getPortable(32, "counters", "namedValues", IPortable.FieldPlacement.AsElement, null);
        if (countersNV != null) {
            this.counters = countersNV.toMap();
        }
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        serializer.put(title, 20, "title", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(variableName, 21, "variableName", IPortable.FieldPlacement.AsAttribute, null);
        // Enum fields are written by name, with the same defaults used when reading: Test for
        // scope and Open for status.
        serializer.put((variableScope == null ? null : variableScope.name()), 22, "variableScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name());
        serializer.put((connectionStatus == null ? null : connectionStatus.name()), 23, "status", IPortable.FieldPlacement.AsAttribute, ConnectionStatus.Open.name());
        serializer.put(statusString, 24, "statusString", IPortable.FieldPlacement.AsAttribute, null);

        serializer.put(managedResourceId, 25, "managedResourceId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(messageTitle, 26, "messageTitle", IPortable.FieldPlacement.AsAttribute, null);

        serializer.put(connectionDetails, 30, "connectionDetails", "connectionDetails", IPortable.FieldPlacement.AsElement, null);
        serializer.put(messages, 31, "messages", IPortable.FieldPlacement.AsElement, null);

        // A null counters map writes a null element rather than an empty list, so reading it back
        // leaves counters as they were.
        INamedValueListValue countersNV = null;
        if (counters != null) {
            countersNV = new NamedValueListValueImpl(counters);
        }
        serializer.put(countersNV, 32, "counters", "namedValues", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public Map<String, Integer> getCounters () {
        // Returns the live map, which is null until a counter is set, incremented or read in.
        return this.counters;
    }

    @Override
    public int getCounter (String name) {
        // The message counter is computed from the size of the messages list and ignores any map
        // entry of the same name. For example, with three messages and a stored message count of
        // 7, this returns 3.
        if (Counter.message.name().equals(name)) {
            return (this.messages == null ? 0 : this.messages.size());
        }

        // Unknown names and a null map both give 0.
        if (this.counters != null && this.counters.containsKey(name)) {
            return this.counters.get(name).intValue();
        } else {
            return 0;
        }
    }

    @Override
    public int getCounter (Counter name) {
        // The enum form delegates by name, so enum and string calls share the same entries.
        return getCounter(name.name());
    }

    @Override
    public void setCounter (String name, int count) {
        if (this.counters == null) {
            this.counters = new HashMap<String, Integer>();
        }
        counters.put(name, count);
    }

    @Override
    public void setCounter (Counter name, int count) {
        setCounter(name.name(), count);
    }

    @Override
    public void incrementCounter (String name) {
        if (this.counters == null) {
            this.counters = new HashMap<String, Integer>();
        }
        // A missing name counts from 0, so the first increment stores 1; an existing 4 becomes 5.
        int count = 0;
        if (counters.containsKey(name)) {
            count = counters.get(name);
        }
        counters.put(name, count + 1);
    }

    @Override
    public void incrementCounter (Counter name) {
        incrementCounter(name.name());
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public boolean isManagedResource () {
        // True exactly when a managed resource id has been set or read.
        return managedResourceId != null ? true : false;
    }

    @Override
    public String getManagedResourceId() {
        return managedResourceId;
    }

    @Override
    public void setManagedResourceId (String managedResourceId) {
        this.managedResourceId = managedResourceId;
    }

    @Override
    public String getTestEnvironmentDisplayName() {
        String environmentDisplayName = "<none>";
        if (connectionDetails == null) {
            environmentDisplayName = "<none>";
        }
        else if (connectionDetails.getTestEnvironmentName() == null) {
            environmentDisplayName = "<default>";
        }
        else {
            environmentDisplayName = connectionDetails.getTestEnvironmentName();
        }
        return environmentDisplayName;
    }

}
