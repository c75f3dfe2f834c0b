/*
 * Lists three screenshot choices, each with an internal string and a description. The internal
 * strings are "false", "true" and "full", so comparisons must use those exact texts.
 */
package com.elridor.core.model.base.api;

public enum ScreenshotOptions {
    NOSCREENSHOT("false","No Screenshot"),
    VISIBLEAREA("true","Capture the Visible Area"),
    FULLSCREENSHOT("full","Capture the Entire Page");

    private String internalValue;
    private String description;

    ScreenshotOptions(String internalValue, String descr){
        this.internalValue = internalValue;
        this.description = descr;
    }

    public String getInternalValue() {
        return internalValue;
    }

    public String getDescription(){
        return description;
    }
}
