/*
 * Wraps a single string identifier that is written as element content, through JAXB as the value
 * of element id and through the portable serializer as content field 1. Equality and hashing
 * depend only on that string.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = IdentifierImpl.PORTABLE_TAG)
@XmlAccessorType(XmlAccessType.NONE)
public class IdentifierImpl implements IIdentifier {
    public static final String PORTABLE_TAG = "id";

    @XmlValue
    protected String id;

    public IdentifierImpl() {
    }

    public IdentifierImpl(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.id = serializer.getString(1, "id", IPortable.FieldPlacement.AsContent, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsContent, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IdentifierImpl)) {
            return false;
        }
        IdentifierImpl idImpl = (IdentifierImpl) obj;
        // Two null ids count as equal; otherwise String.equals decides, so the match is case
        // sensitive, and instanceof lets subclasses compare equal.
        if ((idImpl.id == null && this.id == null) || (idImpl.id != null && idImpl.id.equals(this.id))) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Gives 59 * 3 + id.hashCode(), which is 177 for a null id, and agrees with equals because
        // both use only id.
        int hash = 3;
        hash = 59 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "IdentifierImpl{" + "id=" + this.id + '}';
    }

    /**
     * Returns the raw id, which may be null, unlike toString's wrapped form.
     */
    @Override
    public String asString() {
        return this.id;
    }

}
