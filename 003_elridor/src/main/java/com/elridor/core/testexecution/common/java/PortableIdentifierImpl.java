/*
 * Adds portable serialization to IdentifierImpl: the id string is written and read back as content
 * under index 1, with no attributes.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class PortableIdentifierImpl extends IdentifierImpl implements IPortable {
    public static final String PORTABLE_TAG ="portableId";

    public PortableIdentifierImpl() {
    }

    public PortableIdentifierImpl(String id) {
        super(id);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The cast requires the stored content to be a String; any other type throws
        // ClassCastException.
        this.id = (String)serializer.get(1, "id", FieldPlacement.AsContent, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.id, 1, "id", FieldPlacement.AsContent, null);
    }
}
