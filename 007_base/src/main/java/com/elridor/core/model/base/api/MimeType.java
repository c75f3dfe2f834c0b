package com.elridor.core.model.base.api;

/**
 *
 *         Mime types supported for any type of file related functionality.
 */
public enum MimeType {
    
    Html("text/html"),
    Jpeg("image/jpeg"),
    Text("text/plain"),
    XHtml("application/xhtml+xml"),
    Xml("text/xml");

    private String contentType;

    private MimeType(String type) {
        // The assertion only runs with -ea; the constants above all pass it.
        assert type != null && type.length() > 0;
        contentType = type;
    }

    
    /**
    * @return the mime type of the MimeType value.
    */
    public String getContentType() {
        return contentType;
    }
    
    
    /**
     * Retrieve the MimeType value which has the specified content type.
     * 
     * @param contentType The content type to find a matching MimeType value for.
     * @return The matching MimeType, or null if there is no matching value.
     */
    public static MimeType forContentType(String contentType) {
        
        for (MimeType mimeType : values()) {
            // Exact, case-sensitive match; "TEXT/HTML" or null finds nothing and returns null.
            if (mimeType.getContentType().equals(contentType)) {
                return mimeType;
            }
        }
        
        return null;
    }

}
