package com.elridor.core.model.base.api;

public enum WebBrowserType {
    /**
     * Titles are display names. The constant names are the short identifiers.
     */
    Chrome("Google Chrome"),
    IE("Internet Explorer"),
    Firefox("Mozilla Firefox"),
    PhantomJS("PhantomJS"),
    Safari("Safari"),
    Edge("Microsoft Edge"),
    ;

    private String title;

    WebBrowserType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The browser types that a run may name, for listing in messages.
     */
    public static WebBrowserType[] getEffectiveValues() {
        return values();
    }
}
