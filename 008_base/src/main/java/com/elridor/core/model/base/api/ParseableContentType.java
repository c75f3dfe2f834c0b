/*
 * Lists the content types a parse can be told to expect, each with a MIME code and a display
 * description. Auto is the exception: it has a null code and only a description.
 */
package com.elridor.core.model.base.api;

public enum ParseableContentType {
    Auto (null,"Auto Detect"),
    Text ("text/plain","Text (text/plain)"),
    XML ("text/xml","XML Document (text/xml)"),
    JSON ("application/json","JSON (application/json)"),
    HTML ("text/html","HTML Page (text/html)"),
    PDF ("application/pdf","PDF Document (application/pdf)"),
    WORD ("application/msword","MS Word (doc)"),
    WORDX ("application/vnd.openxmlformats-officedocument.wordprocessingml.document","MS Word (docx)");

    private String contentTypeCode;
    private String description;

    ParseableContentType(String contentTypeCode, String description){
        this.contentTypeCode = contentTypeCode;
        this.description = description;
    }

    /**
     * Returns the same field as getContentTypeCode, so Auto yields null here as well.
     */
    public String getInternalValue(){
        return contentTypeCode;
    }

    public String getContentTypeCode() {
        return contentTypeCode;
    }

    public String getDescription() {
        return description;
    }
    
    public boolean matches (String contentTypeString) {
        // Auto has no content type code and never matches
        return contentTypeCode != null && contentTypeCode
                .equals(contentTypeString);
    }
    
    /**
     * Returns the first entry in declaration order whose non-null code equals the argument, else
     * null. For example "application/msword" gives WORD, while null or an unknown code gives null
     * and never Auto.
     */
    public static ParseableContentType getParseableContentTypeWithContentTypeCode(String contentTypeCode){
        for(ParseableContentType mimeContentType : values()){
            if(mimeContentType.matches(contentTypeCode)) {
                return mimeContentType;
            }
        }
        
        return null;
    }
}
