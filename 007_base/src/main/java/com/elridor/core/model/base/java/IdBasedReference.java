/*
 * Refers to another object only by its identifier, stored as attribute field 1 named apiId; the
 * IIdentified constructor copies that object's id when the reference is built.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IIdentified;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IReference;

public class IdBasedReference implements IReference, IPortable {
    public static final String PORTABLE_TAG = "idRef";

    private IIdentifier id;

    /**
     * Leaves id null until fromPortable sets it.
     */
    public IdBasedReference() {

    }

    public IdBasedReference(IIdentifier forId) {
        // The assert runs only with assertions enabled; otherwise a null id is accepted.
        assert forId != null;
        this.id = forId;
    }

    public IdBasedReference(IIdentified forIdentified) {
        // The id is read once here, so a later change of the object's id does not reach this
        // reference.
        assert forIdentified != null;
        this.id = forIdentified.getId();
    }

    public IIdentifier getId() {
        return this.id;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // This reads field 1 under "apiId", the name toPortable writes it under.
        this.id = (IIdentifier) serializer.getPortable(1, "apiId", "id", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "apiId", IPortable.FieldPlacement.AsAttribute, null);
    }

    @Override
    public String toString() {
        return "IdBasedReference{" + "id=" + this.id + '}';
    }

}
