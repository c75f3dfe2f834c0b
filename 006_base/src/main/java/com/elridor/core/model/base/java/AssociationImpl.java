/*
 * Bean holding one association: a type string, a connection identifier, a test environment name
 * and an entity key. Each setter keeps the old value and then fires a property change carrying
 * both old and new. fromPortable and toPortable read and write the same four fields under indices
 * 1 to 4. Each of them defaults to null.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IAssociation;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class AssociationImpl extends PropertyChangeBase implements IAssociation {
    private String assocationType;
    private IIdentifier connectionId;
    private String testEnvironmentName;
    private String entityKey;

    public AssociationImpl() {
    }

    public AssociationImpl(
        final String assocationType,
        final IIdentifier connectionId,
        final String testEnvironmentName,
        final String entityKey) {

        // Fields are assigned directly rather than through setters, so no property change events
        // fire while the object is built.
        this();

        this.assocationType = assocationType;
        this.connectionId = connectionId;
        this.testEnvironmentName = testEnvironmentName;
        this.entityKey = entityKey;
    }

    @Override
    public String getAssociationType() {
        return this.assocationType;
    }

    @Override
    public void setAssociationType(final String value) {
        // The old value is saved before assignment so the event can report it; the event name
        // follows the field spelling assocationType, which listeners must match.
        String assocationType = this.assocationType;
        this.assocationType = value;
        this.firePropertyChange("assocationType", assocationType, value);
    }

    @Override
    public IIdentifier getConnectionId() {
        return this.connectionId;
    }

    @Override
    public void setConnectionId(final IIdentifier value) {
        IIdentifier connectionId = this.connectionId;
        this.connectionId = value;
        this.firePropertyChange("connectionId", connectionId, value);
    }

    @Override
    public String getTestEnvironmentName() {
        return this.testEnvironmentName;

    }

    @Override
    public void setTestEnvironmentName(final String value) {
        String testEnvironmentName = this.testEnvironmentName;
        this.testEnvironmentName = value;
        this.firePropertyChange("testEnvironmentName", testEnvironmentName, value);
    }

    @Override
    public String getEntityKey() {
        return this.entityKey;

    }

    @Override
    public void setEntityKey(final String value) {
        String entityKey = this.entityKey;
        this.entityKey = value;
        this.firePropertyChange("entityKey", entityKey, value);
    }

    /**
     * Assigns fields directly, so reading from the serializer fires no property change events, and
     * absent fields become null.
     */
    public Object fromPortable(final IPortableSerializer serializer) {
        this.assocationType = serializer.getString(1, "assocationType", IPortable.FieldPlacement.AsAttribute, null);
        // The identifier is read as a nested portable under the name id and cast to IIdentifier.
        this.connectionId = (IIdentifier)serializer.getPortable(2, "connectionId", "id", IPortable.FieldPlacement.AsAttribute, null);
        this.testEnvironmentName = serializer.getString(3, "testEnvironmentName", IPortable.FieldPlacement.AsAttribute, null);
        this.entityKey = serializer.getString(4, "entityKey", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    public void toPortable(final IPortableSerializer serializer) {
        serializer.put(this.assocationType, 1, "assocationType", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.connectionId, 2, "connectionId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.testEnvironmentName, 3, "testEnvironmentName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.entityKey, 4, "entityKey", IPortable.FieldPlacement.AsAttribute, null);
    }
}
