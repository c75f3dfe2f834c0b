/*
 * Describes one part of a message: a name, a content type and a content value. A part can hold
 * subparts, and each part keeps a parent link, so parts form a tree.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IMessagePart extends IPortable, IValue, IHasName {

    String getContentType();

    void setContentType(String contentType);

    IValue getContent();

    void setContent(IValue content);

    List<IMessagePart> getSubParts();

    void setSubParts(List<IMessagePart> subParts);

    IMessagePart getParent();

    void setParent(IMessagePart parent);

    void addAttachments(List<IMessagePart> attachments);

    IMessagePart addSubPart(IMessagePart subPart);

    /**
     * Builds a subpart from a content type and a raw object rather than taking an existing part.
     */
    IMessagePart addSubPart(String contentType, Object content);

}
