/*
 * Mutable pair of a page object id and a long UTC time value, both set in the constructor and
 * readable and replaceable through getters and setters; neither is checked, so the id may be null
 * and the time may be any long.
 */
package com.elridor.core.testexecution.common.java;

public class PageObjectUpdate {
    private String pageObjectId;
    private long modifiedOnOrAfterUtc;
    
    
    public PageObjectUpdate(String pageObjectId, long modifiedOnOrAfterUtc) {
        super();
        this.pageObjectId = pageObjectId;
        this.modifiedOnOrAfterUtc = modifiedOnOrAfterUtc;
    }
    
    public String getPageObjectId() {
        return pageObjectId;
    }
    
    public void setPageObjectId(String pageObjectId) {
        this.pageObjectId = pageObjectId;
    }
    
    public long getModifiedOnOrAfterUtc() {
        return modifiedOnOrAfterUtc;
    }
    
    public void setModifiedOnOrAfterUtc(long modifiedOnOrAfterUtc) {
        this.modifiedOnOrAfterUtc = modifiedOnOrAfterUtc;
    }
}
