/*
 * Holder for a row locator URL's page id and field. UiPageObjectRowLocatorSupport tests URLs
 * against UrlSchemeWithQuerySeparator and passes it to UrlSupport.
 */
package com.elridor.core.model.ui.java;

public class UiPageObjectRowLocatorUrl
{

    public final static String UrlScheme                   = "ui:pageobject:row";
    public final static String UrlSchemeWithQuerySeparator = "ui:pageobject:row?";

    private String             pageId;
    private String             field;

    public String getPageId()
    {
        return pageId;
    }

    public void setPageId( String pageId )
    {
        this.pageId = pageId;
    }

    public String getField()
    {
        return field;
    }

    public void setField( String value )
    {
        this.field = value;
    }

}
