/*
 * Wraps a string identifier so it can be written as XML text by JAXB and through the portable
 * serializer, and compared by value in maps and sets.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * This class represents an object identifier.
 * <p>
 * Clients should use the {@link #asString()} method instead of accessing the identifier value directly.
 *
 */
@XmlRootElement(name = "id")
@XmlAccessorType(XmlAccessType.NONE)
public class IdentifierImpl implements IIdentifier {
	
	public static final String PORTABLE_TAG = "id";
	
	/**
	 * Access type NONE makes JAXB ignore unannotated members, so this annotated field alone
	 * becomes the element's text.
	 */
	@XmlValue 
	protected String id;
	
	protected IdentifierImpl() {
	}
	
    protected IdentifierImpl(String id) {
        this.id = id;
    }
	
	public String getId() {
		return id;
	}
    
	public Object fromPortable(IPortableSerializer serializer) {
		// Reads the id as element content at index 1, the same slot toPortable writes, so the two
		// must change together.
		id = serializer.getString(1, "id", IPortable.FieldPlacement.AsContent, null);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id, 1, "id", IPortable.FieldPlacement.AsContent, null);
	}
	
    @Override
	public boolean equals(Object obj) {
        if (obj instanceof IdentifierImpl ) {
            IdentifierImpl other = (IdentifierImpl)obj;
            // Two ids are equal when both strings are null or both are equal; because instanceof
            // is used, a subclass instance can also match.
            if ((other.id == null && id == null)  || (other.id != null && other.id.equals(id))) {
                return true;
            }
        }
        return false;
    }

    @Override
	public int hashCode() {
        // A null id hashes to 3 * 59 = 177, and any other id to 177 plus the string's hash, which
        // keeps equal ids on equal hashes.
        int hash = 3;
        hash = 59 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

	@Override
	public String toString() {
		return "IdentifierImpl{id=" + id + '}';
	}

	@Override
	public String asString() {
		return id;
	}

}
