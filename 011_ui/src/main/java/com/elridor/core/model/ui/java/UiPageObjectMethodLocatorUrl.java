package com.elridor.core.model.ui.java;

/**
 * Bean form of a page object method locator. UiPageObjectMethodLocatorSupport passes it to
 * UrlSupport to convert it to and from its "ui:pageobject:method?" url.
 */
public class UiPageObjectMethodLocatorUrl
{
    private String pageId;
    private String method;

    public String getPageId()
    {
        return pageId;
    }

    public void setPageId( String pageId )
    {
        this.pageId = pageId;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod( String method )
    {
        this.method = method;
    }
}
