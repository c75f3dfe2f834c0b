/*
 * Describes the two WebDriver context kinds, each with four nullable capability flags, and matches
 * a context name reported by the driver to a kind.
 */
package com.elridor.core.model.base.api;

public enum UiWebDriverContextType {
    WebView,
    /**
     * Timeouts are null rather than false, which leaves that capability undecided for native
     * contexts.
     */
    NativeApp(false, false, false, null);

    private Boolean supportsJavascript;
    private Boolean supportsWindows;
    private Boolean supportsFrames;
    private Boolean supportsTimeouts;

    /**
     * Used by WebView: every capability is true.
     */
    UiWebDriverContextType() {
        supportsJavascript = true;
        supportsWindows = true;
        supportsFrames = true;
        supportsTimeouts = true;
    }

    UiWebDriverContextType(Boolean supportsJavascript, Boolean supportsWindows, Boolean supportsFrames,
            Boolean supportsTimeouts) {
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

    /**
     * NativeApp matches only the exact string "NATIVE_APP". WebView matches any name whose
     * lowercase form starts with "webview", such as "WEBVIEW_1". Null, and any other name, returns
     * false.
     */
    public boolean is(String contextName) {
        if (contextName == null) {
            return false;
        }
        if (name().equals(NativeApp.name()) && "NATIVE_APP".equals(contextName)) {
            return true;
        }
        if (name().equals(WebView.name()) && contextName.toLowerCase().startsWith("webview")) {
            return true;
        }
        return false;
    }
}
