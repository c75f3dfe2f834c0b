/*
 * Holds the text of an expression that could not be evaluated, as a value that is neither anchored
 * nor a reference. The text is written as content field 20 after the fields of AbstractValue and
 * read back in the same order. isNull and isEmpty both look only at that text.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IInvalidExpressionValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.ValueMutability;

public class InvalidExpressionValueImpl extends AbstractValue implements IInvalidExpressionValue {
    public static final String PORTABLE_TAG = "invalid";

    private String value; // Used for invalid expression maintaining the expression string

    public InvalidExpressionValueImpl() {
    }

    /**
     * Uses -1 for both update sequence numbers and makes the value Immutable.
     */
    public InvalidExpressionValueImpl(String expression) {
        this(expression, -1, -1, ValueMutability.Immutable);
    }

    public InvalidExpressionValueImpl(String expression, int createdUpdateSeq,
            int updatedUpdateSeq, ValueMutability valueMutability) {
        this.value = expression;
        setCreatedUpdateSeq(createdUpdateSeq);
        setUpdatedUpdateSeq(updatedUpdateSeq);
        setValueMutability(valueMutability);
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
    public String getValue() {
        return this.value;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The superclass fields are read before field 20, the same order toPortable writes them
        // in.
        super.fromPortable(serializer);

        this.value = serializer.getString(20, "value", IPortable.FieldPlacement.AsContent, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);

        serializer.put(this.value, 20, "value", IPortable.FieldPlacement.AsContent, null);
    }

    @Override
    public String toString() {
        // The value id is printed in hex, so 255 shows as ff; a missing id shows as null.
        return "InvalidExpressionValueImpl" + " [ value: " + this.value + ", valueId="
                + (getValueId() == null ? "null" : Long.toHexString(getValueId()))
                + ", createdUpdateSeq=" + getCreatedUpdateSeq() + ", updatedUpdateSeq="
                + getUpdatedUpdateSeq() + "]";
    }

    /**
     * True only when there is no expression text at all.
     */
    @Override
    public boolean isNull() {
        if (this.value == null) {
            return true;
        }
        return false;
    }

    /**
     * A null value fails instanceof, so it counts as null but not empty; only a zero-length string
     * is empty.
     */
    @Override
    public boolean isEmpty() {
        if (this.value instanceof String) {
            return ((String) this.value).isEmpty();
        }
        return false;
    }
}
