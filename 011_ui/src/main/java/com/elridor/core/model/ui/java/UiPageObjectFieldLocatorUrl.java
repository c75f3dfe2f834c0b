/*
 * Plain holder for the parts of a page object field locator URL: facet, page id, field and row
 * locator. UiPageObjectFieldLocatorSupport checks the prefix, then has UrlSupport fill these
 * properties from the URL or read them back into one.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.UiFacet;

public class UiPageObjectFieldLocatorUrl
{

    public final static String UrlScheme                       = "ui:pageobject:field";
    /**
     * This is the scheme plus the question mark that opens the query; the support class tests for
     * this prefix and passes it, not UrlScheme, to UrlSupport.
     */
    public final static String UrlSchemeWithQuerySeparator     = "ui:pageobject:field?";

    private UiFacet            facet;
    private String             pageId;
    private String             field;
    private String             rowLocator;

    public UiFacet getFacet(){
		return facet;
	}
	public void setFacet(UiFacet facet){
		this.facet = facet;
	}
    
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

	public String getRowLocator() {
		return rowLocator;
	}

	public void setRowLocator(String rowLocator) {
		this.rowLocator = rowLocator;
	}
    
}
