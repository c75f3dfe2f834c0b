/*
 * Identifies a test API by a single string, which the class constructor takes from the
 * implementation class's canonical name. The portable serializer carries that string as the
 * element content under key 1. equals and hashCode both depend only on the string, so two
 * instances built from the same class are equal and hash alike.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.Serializable;
import java.util.Objects;

/**
 * Implements {@link IIdentifier} as a {@link String}
 */
public class TestApiIdentifierImpl implements IIdentifier, IPortable {

    private String identifier;

    public static final String PORTABLE_TAG = "apiId";

    public TestApiIdentifierImpl() {
    }

    public TestApiIdentifierImpl(Class<?> implClass) {
        // Class.getCanonicalName returns null for local and anonymous classes, so such a class
        // yields a null identifier.
        this.identifier = implClass.getCanonicalName();
    }

    public Serializable getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Serializable id) {
        // Any Serializable that is not a String throws ClassCastException here.
        identifier = (String) id;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TestApiIdentifierImpl)) {
            return false;
        }
        TestApiIdentifierImpl idImpl = (TestApiIdentifierImpl) obj;
        return Objects.equals(identifier, idImpl.identifier);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // A null identifier hashes to 37 * 3 = 111.
        hash = 37 * hash + (this.identifier != null ? this.identifier.hashCode() : 0);
        return hash;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {

        identifier = serializer.getString(1, "id", FieldPlacement.AsContent, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {

        serializer.put(identifier, 1, "id", FieldPlacement.AsContent, null);
    }

    @Override
    public String asString() {
        return identifier;
    }
}
