/*
 * Exposes documentation as a summary and remarks, both IFormattedContent, plus a documentation URL
 * held as a string.
 */
package com.elridor.core.model.base.api;

public interface IHasDocumentation {

    IFormattedContent getSummary();
    void setSummary(IFormattedContent summary);

    IFormattedContent getRemarks();
    void setRemarks(IFormattedContent remarks);

    String getDocumentationUrlString();
    void setDocumentationUrlString(String url);

}
