/*
 * Refers to another object only by its identifier, and carries that identifier through the
 * portable serializer as a single attribute.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IReference;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class IdBasedReference implements IReference, IPortable {

	public static final String PORTABLE_TAG = "idRef";

	/**
	 * Stays null after the no-argument constructor until fromPortable assigns it.
	 */
	private IIdentifier id;
	
	public IdBasedReference() {
	}
	
	public IdBasedReference(IIdentifier forId) {
		assert forId != null;
		id = forId;
	}
	
	public IdBasedReference(IHasId forIdentified) {
		assert forIdentified != null;
		// Takes the identifier once, at construction, so later changes to the object's id are not
		// followed.
		id = forIdentified.getId();
	}

	public IIdentifier getId() {
		return id;
	}
	
	public Object fromPortable(IPortableSerializer serializer) {
		// Index 1, the two names and attribute placement must match toPortable exactly, or the
		// stored id will not be read back.
		id = (IIdentifier) serializer.getPortable(1, "apiId", "id", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id, 1, "apiId", IPortable.FieldPlacement.AsAttribute, null);
	}

	@Override
	public String toString() {
		return "IdBasedReference{id=" + id + '}';
	}
	
}
