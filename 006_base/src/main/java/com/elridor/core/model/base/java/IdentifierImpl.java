/*
 * Wraps a single string id used as an identifier, serialized as element content by both JAXB and
 * the portable serializer, with equality and hashing based only on that string.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name="id")   
@XmlAccessorType(XmlAccessType.NONE)
public class IdentifierImpl implements IIdentifier{

	@XmlValue
	protected String id;
	
	protected IdentifierImpl() {
		// Required for JAXB
	}
	
	protected IdentifierImpl(String id) {
		this.id=id;
	}
	
	public String getId() {
		return id;
	}


	public Object fromPortable(IPortableSerializer serializer) {
		id=serializer.getString(1, "id",IPortable.FieldPlacement.AsContent,null);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id,1,"id",IPortable.FieldPlacement.AsContent,null);
	}


	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IdentifierImpl)) {
			return false;
		} 
		IdentifierImpl idImpl=(IdentifierImpl)obj;
		// Two identifiers with null ids are equal; a non-null id is compared with String.equals.
		if ((idImpl.id==null && this.id==null) || (idImpl.id!=null && idImpl.id.equals(this.id))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash=3;
		// For a null id the hash is 59*3 = 177; otherwise it is 177 plus the string's hash, which
		// keeps equal ids on equal hashes.
		hash=59*hash + (this.id!=null ? this.id.hashCode(): 0);
		return hash;
	}


	@Override
	public String toString() {
		return new StringBuilder("IdentifierImpl{id=").append(id).append('}').toString();
	}

	@Override
	public String asString() {
		return id;
	}
	
}
