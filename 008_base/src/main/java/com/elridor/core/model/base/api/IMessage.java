/*
 * Describes a message as a portable value: its UTC receive time, message and correlation ids, an
 * ordered list of body parts, and two named-value lists for headers and properties. Each list can
 * be read whole or by name, and the name-based getters come in a single-value form and a list
 * form, so a name can have more than one entry.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IMessage extends IPortable, IValue {

    long getReceivedUtc();

    void setReceivedUtc(long receivedUtc);

    String getMessageId();

    void setMessageId(String messageId);

    String getCorrelationId();

    void setCorrelationId(String correlationId);

    List<IMessagePart> getBodyParts();

    /**
     * Picks a body part by its content type rather than by its position in the list.
     */
    IMessagePart getBodyPart(String contentType);

    void setBodyParts(List<IMessagePart> bodyParts);

    IMessagePart addBodyPart(IMessagePart part);

    /**
     * Takes a content type and body instead of a ready part, and returns an IMessagePart.
     */
    IMessagePart addBodyPart(String contentType, IValue body);

    INamedValueListValue getHeaders();

    INamedValue getHeader(String name);

    List<INamedValue> getHeaders(String name);

    void setHeaders(INamedValueListValue headers);

    void addHeader(INamedValue header);

    void removeHeader(INamedValue header);

    INamedValueListValue getProperties();

    INamedValue getProperty(String name);

    List<INamedValue> getProperties(String name);

    void setProperties(INamedValueListValue properties);

    void addProperty(INamedValue property);

    void removeProperty(INamedValue property);

    List<IMessagePart> getAttachments();
}
