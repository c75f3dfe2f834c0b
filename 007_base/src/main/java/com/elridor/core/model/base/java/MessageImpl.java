/*
 * Represents a message as a mutable value: a receive time, message and correlation ids,
 * named-value lists for headers and properties, and a list of body parts tagged with content
 * types. The lists are created on first add. Single lookups return the first exact name match or
 * null, and multi lookups return a new list of every match in order. fromPortable and toPortable
 * map the fields to serializer slots 1 to 3 and 10 to 12 after the AbstractValue fields, with
 * headers and properties carried as namedValues elements.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IMessage;
import com.elridor.core.model.base.api.IMessagePart;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;

import java.util.ArrayList;
import java.util.List;

public class MessageImpl extends AbstractValue implements IMessage {
    public static final String PORTABLE_TAG = "message";

    /**
     * Written as field 1 with default 0, so an unset time reads back as 0.
     */
    private long receivedUtc;
    private String messageId;
    private String correlationId;
    private INamedValueListValue headers;
    private INamedValueListValue properties;
    private List<IMessagePart> bodyParts;

    public MessageImpl() {
    }

    /**
     * One sequence number serves as both the created and the updated sequence, and the message is
     * made Mutable; the no-arg constructor leaves these to setters or fromPortable.
     */
    public MessageImpl(int createdUpdatedSeq) {
        setCreatedUpdateSeq(createdUpdatedSeq);
        setUpdatedUpdateSeq(createdUpdatedSeq);
        setValueMutability(ValueMutability.Mutable);
    }

    @Override
    public long getReceivedUtc() {
        return this.receivedUtc;
    }

    @Override
    public void setReceivedUtc(long utc) {
        this.receivedUtc = utc;
    }

    @Override
    public String getMessageId() {
        return this.messageId;
    }

    @Override
    public void setMessageId(String id) {
        this.messageId = id;
    }

    @Override
    public String getCorrelationId() {
        return this.correlationId;
    }

    @Override
    public void setCorrelationId(String id) {
        this.correlationId = id;
    }

    @Override
    public List<IMessagePart> getBodyParts() {
        return this.bodyParts;
    }

    @Override
    public void setBodyParts(List<IMessagePart> value) {
        this.bodyParts = value;
    }

    /**
     * Matches the content type exactly and case sensitively and returns the first hit;
     * withContentType must not be null when parts exist, because equals is called on it.
     */
    @Override
    public IMessagePart getBodyPart(String withContentType) {
        if (this.bodyParts == null) {
            return null;
        }
        for (IMessagePart bodyPart : this.bodyParts) {
            if (withContentType.equals(bodyPart.getContentType())) {
                return bodyPart;
            }
        }
        return null;
    }

    /**
     * No duplicate check: with two parts of the same content type, getBodyPart only ever finds the
     * first.
     */
    @Override
    public void addBodyPart(IMessagePart bodyPart) {
        if (this.bodyParts == null) {
            this.bodyParts = new ArrayList<>();
        }
        this.bodyParts.add(bodyPart);
    }

    /**
     * The wrapper part gets -1 update sequences and Mutable from the MessagePartImpl constructor.
     */
    @Override
    public void addBodyPart(String contentType, IValue body) {
        addBodyPart(new MessagePartImpl(contentType, body));
    }

    @Override
    public INamedValueListValue getHeaders() {
        return this.headers;
    }

    /**
     * A null name, no headers object or a null entry list all give null; otherwise the first
     * header whose name equals withName exactly.
     */
    @Override
    public INamedValue getHeader(String withName) {
        if (this.headers == null || this.headers.getNamedValues() == null || withName == null) {
            return null;
        }
        for (INamedValue header : this.headers.getNamedValues()) {
            if (withName.equals(header.getValueName())) {
                return header;
            }
        }
        return null;
    }

    /**
     * Never returns null: two headers named X come back as a list of both in their stored order,
     * and no match gives an empty list.
     */
    @Override
    public List<INamedValue> getHeaders(String withName) {
        List<INamedValue> result = new ArrayList<>();

        if (this.headers == null || this.headers.getNamedValues() == null || withName == null) {
            return result;
        }
        for (INamedValue header : this.headers.getNamedValues()) {
            if (withName.equals(header.getValueName())) {
                result.add(header);
            }
        }
        return result;
    }

    @Override
    public void setHeaders(INamedValueListValue headers) {
        this.headers = headers;
    }

    /**
     * The NamedValueListValueImpl is created on first add; adding does not replace an existing
     * header of the same name.
     */
    @Override
    public void addHeader(INamedValue header) {
        if (this.headers == null) {
            this.headers = new NamedValueListValueImpl();
        }
        this.headers.addNamedValue(header);
    }

    @Override
    public void removeHeader(INamedValue header) {
        if (this.headers == null) {
            return;
        }
        this.headers.removeNamedValue(header);
    }

    @Override
    public INamedValueListValue getProperties() {
        return this.properties;
    }

    /**
     * Same rules as getHeader, applied to the properties list.
     */
    @Override
    public INamedValue getProperty(String withName) {
        if (this.properties == null || this.properties.getNamedValues() == null || withName == null) {
            return null;
        }
        for (INamedValue property : this.properties.getNamedValues()) {
            if (withName.equals(property.getValueName())) {
                return property;
            }
        }
        return null;
    }

    /**
     * Same rules as getHeaders(String): a new list, empty when nothing matches.
     */
    @Override
    public List<INamedValue> getProperties(String withName) {
        List<INamedValue> result = new ArrayList<>();

        if (this.properties == null || this.properties.getNamedValues() == null || withName == null) {
            return result;
        }
        for (INamedValue property : this.properties.getNamedValues()) {
            if (withName.equals(property.getValueName())) {
                result.add(property);
            }
        }
        return result;
    }

    @Override
    public void setProperties(INamedValueListValue properties) {
        this.properties = properties;
    }

    @Override
    public void addProperty(INamedValue header) {
        if (this.properties == null) {
            this.properties = new NamedValueListValueImpl();
        }
        this.properties.addNamedValue(header);
    }

    @Override
    public void removeProperty(INamedValue property) {
        if (this.properties == null) {
            return;
        }
        this.properties.removeNamedValue(property);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        this.receivedUtc = serializer.getLong(1, "receivedUtc", IPortable.FieldPlacement.AsAttribute, 0);
        this.messageId = serializer.getString(2, "messageId", IPortable.FieldPlacement.AsAttribute, null);
        this.correlationId = serializer.getString(3, "correlationId", IPortable.FieldPlacement.AsAttribute, null);
        // Headers and properties are read as portable objects under the inner name namedValues,
        // matching toPortable; the ids and names must stay paired.
        this.headers = (INamedValueListValue) serializer.getPortable(10, "headers", "namedValues", IPortable.FieldPlacement.AsElement, null);
        this.properties = (INamedValueListValue) serializer.getPortable(11, "properties", "namedValues", IPortable.FieldPlacement.AsElement, null);

        // The list comes back from the serializer as is and is cast without checking its elements.
        this.bodyParts = (List<IMessagePart>) serializer.getList(12, "body", IPortable.FieldPlacement.AsElement, null);

        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        // The default 0 here matches the default used when reading field 1.
        serializer.put(this.receivedUtc, 1, "receivedUtc", IPortable.FieldPlacement.AsAttribute, 0);
        serializer.put(this.messageId, 2, "messageId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.correlationId, 3, "correlationId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.headers, 10, "headers", "namedValues", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.properties, 11, "properties", "namedValues", IPortable.FieldPlacement.AsElement, null);

        serializer.put(this.bodyParts, 12, "body", IPortable.FieldPlacement.AsElement, null);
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
