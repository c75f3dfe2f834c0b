/*
 * Identifier whose whole portable form is the id string written as content under field number 1;
 * fromPortable reads it back into the inherited id field.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class PortableIdentifierImpl extends IdentifierImpl implements IPortable {
    public static final String PORTABLE_TAG = "portableId";

    public PortableIdentifierImpl() {
    }

    public PortableIdentifierImpl(String id) {
        super(id);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The stored value is cast to String, so a non-string value throws ClassCastException
        // here.
        this.id = (String) serializer.get(1, "id", IPortable.FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "id", IPortable.FieldPlacement.AsContent, null);
    }
}
