/*
 * Holds MIME content in three forms (raw bytes, text and a parsed value), together with its
 * content type and a named-value metadata list.
 */
package com.elridor.core.model.base.api;

public interface IMimeContent extends IValue {

    String PORTABLE_TAG = "mimeContent";

    String getMimeContentType();

    void setMimeContentType(String mimeContentType);

    byte[] getData();

    void setData(byte[] data);

    String getContentText();

    void setContentText(String contentText);

    IValue getContentParsed();

    void setContentParsed(IValue contentParsed);

    INamedValueListValue getMetadata();

    void setMetadata(INamedValueListValue metadata);

    /**
     * Reads and adds metadata entries by name without going through the whole list.
     */
    IValue getMetadataValue(String name);

    void addMetadataValue(String name, IValue value);
}
