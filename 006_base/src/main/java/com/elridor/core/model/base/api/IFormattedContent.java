package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * Interface to identify a formatted content.
 */
public interface IFormattedContent extends IPortable, IWithPropertyChangeSupport {
    
    /**
     * The tag and the property change name share the value "content".
     */
    String PORTABLE_TAG = "content";
    
    String PROP_CONTENT = "content";     // Property change name for the primary content

    String getMimeContentType();
    void setMimeContentType(String mimeType);
    
    String getContent();
    void setContent(String content);
    
    String asI18nPropertyValue();
    
    /**
     * An overload, not Object.equals: compares against a mime type and content pair.
     */
    boolean equals(String mimeContentType, String content);
    
    boolean isEmpty();

}
