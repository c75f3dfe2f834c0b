/*
 * Wraps one String identifier, which is the canonical class name when built from a class. Equality
 * and hashing both depend only on that string, and it is serialised as element content under the
 * key 1 and the name "id".
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.Serializable;

/**
 * Provides a model identification mechanism that is equivalent to a String.
 *
 */
public class TestApiIdentifierImpl implements IIdentifier, IPortable
{
    /**
     * The portable tag.
     */
    public static final String        PORTABLE_TAG = "apiId";

    /**
     * The identifier.
     */
    private String                    identifier;

    /**
     * Default constructor.
     */
    public TestApiIdentifierImpl()
    {
    }

    /**
     * The constructor.
     *
     * @param implClass The implementation class that this identifier uniquely identifies.
     */
    public TestApiIdentifierImpl(final Class<?> implClass)
    {
        // getCanonicalName returns null for local and anonymous classes, so such classes yield a
        // null identifier.
        this.identifier = implClass.getCanonicalName();
    }

    @Override
    public Serializable getIdentifier()
    {
        return identifier;
    }

    @Override
    public void setIdentifier(final Serializable id)
    {
        // Any non-String value, such as an Integer, makes this cast throw ClassCastException; null
        // is accepted.
        this.identifier = (String) id;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof TestApiIdentifierImpl))
        {
            return false;
        }

        final TestApiIdentifierImpl idImpl = (TestApiIdentifierImpl) obj;

        // Two instances whose identifiers are both null count as equal.
        return this.identifier != null ? this.identifier.equals(idImpl.identifier) : idImpl.identifier == null;
    }

    @Override
    public int hashCode()
    {
        // A null identifier hashes to 37 * 3 = 111; otherwise the string's hash is added to 111,
        // so equal identifiers hash alike, in line with equals.
        int hash = 3;

        hash = 37 * hash + (identifier != null ? identifier.hashCode() : 0);

        return hash;
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer)
    {
        // The identifier is read from the element's content rather than from an attribute, using
        // the same key and name that toPortable writes.
        this.identifier = serializer.getString(1, "id", FieldPlacement.AsContent, null);

        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer)
    {
        serializer.put(identifier, 1, "id", FieldPlacement.AsContent, null);
    }

    @Override
    public String asString()
    {
        return identifier;
    }
}
