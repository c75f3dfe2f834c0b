/*
 * Holds a plain text value with its MIME content type and stores both next to the base value's
 * fields: the type as attribute id 20 and the text as element content id 21. It is neither
 * anchored nor a reference, and escaping is never disabled for it.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.Serializable;

public class TextValueImpl extends AbstractValue implements IPrimitiveValue {
    public static final String PORTABLE_TAG = "textValue";

    private String value;
    private String mimeContentType;

    /**
     * Leaves both text and MIME type null; the MIME type is set only by the other constructors or
     * by fromPortable.
     */
    public TextValueImpl() {
    }

    public TextValueImpl(String text) {
        // Uses -1 for both update sequence numbers and makes the value immutable, as
        // TemplateValueImpl does.
        this(text, -1, -1, ValueMutability.Immutable);
    }

    public TextValueImpl(String text, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        this.value = text;
        this.mimeContentType = MimeType.Text.getContentType();

        this.setCreatedUpdateSeq(createdUpdateSeq);
        this.setUpdatedUpdateSeq(updatedUpdateSeq);
        this.setValueMutability(valueMutability);
    }

    @Override
    public boolean isAnchored() {
        return false;
    }
    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public Serializable getValue() {
        return this.value;
    }

    @Override
    public boolean isEscapingDisabled() {
        return false;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Base fields come first, in the same order toPortable writes them.
        super.fromPortable(serializer);

        // Read properties
        this.mimeContentType = serializer.getString(20, "mime", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
        this.value = serializer.getString(21, "value", IPortable.FieldPlacement.AsContent, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        serializer.put(this.mimeContentType, 20, "mime", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
        serializer.put(this.value, 21, "value", IPortable.FieldPlacement.AsContent, null);
    }
}
