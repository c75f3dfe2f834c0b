/*
 * Holder for a page target URL's page id, window and frame locator. UiPageObjectTargetSupport
 * returns null for an empty string and throws a TestError for one not starting with
 * UrlSchemeWithQuerySeparator. Otherwise it uses UrlSupport to move these properties to and from
 * the query.
 */
package com.elridor.core.model.ui.java;

public class UiPageObjectTargetUrl
{
    public final static String UrlScheme                   = "ui:pageobject:target";
    public final static String UrlSchemeWithQuerySeparator = "ui:pageobject:target?";

    private String pageId;
    private String window;
    private String frameLocator;

    public String getPageId()
    {
        return pageId;
    }

    public void setPageId( String pageId )
    {
        this.pageId = pageId;
    }

    public String getWindow()
    {
        return window;
    }

    public void setWindow( String window )
    {
        this.window = window;
    }

    public String getFrameLocator()
    {
        return frameLocator;
    }

    public void setFrameLocator( String frameLocator )
    {
        this.frameLocator = frameLocator;
    }
}
