/*
 * Pairs a content type string with an IValue body, forming one part of a message that is neither
 * anchored nor a reference. It serializes after the AbstractValue fields: the content type as
 * attribute field 1 and the body as element field 2. Both directions pass the extra "class"
 * argument and use MimeType.Text's content type as the default.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IMessagePart;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.ValueMutability;

public class MessagePartImpl extends AbstractValue implements IMessagePart {
    private static final long serialVersionUID = 8356179485300707718L;
    public static final String PORTABLE_TAG = "messagePart";

    private String contentType;
    private IValue content;

    public MessagePartImpl() {
    }

    /**
     * Sets -1 for both update sequences and makes the part Mutable, as
     * MessageImpl.addBodyPart(String, IValue) relies on.
     */
    public MessagePartImpl(String contentType, IValue contents) {
        setCreatedUpdateSeq(-1);
        setUpdatedUpdateSeq(-1);
        setValueMutability(ValueMutability.Mutable);
        this.contentType = contentType;
        this.content = contents;
    }

    @Override
    public String getContentType() {
        return this.contentType;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public IValue getContent() {
        return this.content;
    }

    @Override
    public void setContent(IValue value) {
        this.content = value;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);

        // A missing content type reads back as the text type, the same default toPortable passes
        // when writing.
        this.contentType = serializer.getString(1, "contentType", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
        // The trailing "class" argument is also passed in toPortable; both calls must keep it and
        // field 2 matched so the body's type round-trips.
        this.content = (IValue) serializer.get(2, "content", IPortable.FieldPlacement.AsElement, null, "class");

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        serializer.put(this.contentType, 1, "contentType", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
        serializer.put(this.content, 2, "content", IPortable.FieldPlacement.AsElement, null, "class");
    }

    @Override
    public boolean isAnchored() {
        return false;
    }

    @Override
    public boolean isReference() {
        return false;
    }

}
