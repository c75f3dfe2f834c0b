/*
 * Lists kinds of web driver context, each fixing four capability flags as Boolean objects. A null
 * flag is returned as is, and callers treat it as no answer.
 */
package com.elridor.core.model.base.api;

public enum UiWebDriverContextType {
	WebView,
    /**
     * Supports none of JavaScript, windows or frames and leaves timeouts null. A screen of this
     * type with no deciding sub-context therefore reports null for timeouts.
     */
    NativeApp(false, false, false, null),
	;

    private Boolean supportsJavascript;
    private Boolean supportsWindows;
    private Boolean supportsFrames;
    private Boolean supportsTimeouts;

    /**
     * The no-argument constructor, used by WebView, sets all four flags to true.
     */
    UiWebDriverContextType() {
        this.supportsJavascript = true;
        this.supportsWindows = true;
        this.supportsFrames = true;
        this.supportsTimeouts = true;
    }

    UiWebDriverContextType(Boolean supportsJavascript, Boolean supportsWindows, Boolean supportsFrames, Boolean supportsTimeouts) {
        this.supportsJavascript = supportsJavascript;
        this.supportsWindows = supportsWindows;
        this.supportsFrames = supportsFrames;
        this.supportsTimeouts = supportsTimeouts;
    }

    public Boolean supportsJavascript() {
        return supportsJavascript;
    }

    public Boolean supportsWindows() {
        return supportsWindows;
    }

    public Boolean supportsFrames() {
        return supportsFrames;
    }

    public Boolean supportsTimeouts() {
        return supportsTimeouts;
    }

}
