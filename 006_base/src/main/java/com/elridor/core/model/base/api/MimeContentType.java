/*
 * Maps each supported MIME type to its exact content-type code and a display description, and
 * finds the constant for a given code by exact string comparison.
 */
package com.elridor.core.model.base.api;

public enum MimeContentType {

    Text("text/plain", "Text (text/plain)"), XML("text/xml", "XML Document (text/xml)"),
    JSON("application/json", "JSON (application/json)"),
    PATCH_JSON("application/json-patch+json", "JSON (application/json-patch+json)"),
    HTML("text/html", "HTML Page (text/html)"), PDF("application/pdf", "PDF Document (application/pdf)"),
    JPEG("image/jpeg", "JPEG Image (image/jpeg)"), GIF("image/gif", "GIF Image (image/gif)"),
    PNG("image/png", "PNG Image (image/png)"),
    WORDX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "MS Word (docx)"),
    APPLICATIONURLENCODED("application/x-www-form-urlencoded", "Application Url Encoded (application/x-www-form-urlencoded)");

    private String contentTypeCode;
    private String description;

    private MimeContentType(String contentTypeCode, String description) {
        this.contentTypeCode = contentTypeCode;
        this.description = description;
    }

    public String getContentTypeCode() {
        return this.contentTypeCode;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Uses String.equals, so the match is case-sensitive and exact: "application/json;
     * charset=utf-8" or "Application/JSON" does not match JSON, and a null argument returns false.
     */
    public boolean matches(String contentTypeString) {
        return contentTypeCode.equals(contentTypeString);
    }

    /**
     * Scans the constants in declaration order and returns the first match. For example,
     * "image/png" returns PNG. Any unknown code, and null, returns null, so callers must check the
     * result.
     */
    public static MimeContentType getMimeContentTypeWithContentTypeCode(String contentTypeCode) {
        for (MimeContentType mimeContentType : values()) {
            if (mimeContentType.matches(contentTypeCode)) {
                return mimeContentType;
            }
        }
        return null;
    }

}
