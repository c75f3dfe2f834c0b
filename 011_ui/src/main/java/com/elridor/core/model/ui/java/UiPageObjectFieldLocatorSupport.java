package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts field locators to and from their "ui:pageobject:field?" url form.
 */
public class UiPageObjectFieldLocatorSupport extends AbstractUiSupport
{

    //
    // Operations
    //
    public static boolean testUrl( String locatorUri )
    {
        if( (locatorUri != null && locatorUri.startsWith(UiPageObjectFieldLocatorUrl.UrlSchemeWithQuerySeparator)) )
        {
            return true;
        }
        return false;
    }

    /**
     * Parses a PageObject field locator url representation into a locator object.
     * 
     * @param locatorUrl
     *            The url to parse.
     * 
     * @return The parsed locator object.
     */
    public static UiPageObjectFieldLocatorUrl parseUrl( String locatorUrl )
    {
        // A null or empty string gives null rather than an error. Any other string without the
        // prefix throws TestError.
        if( StringUtils.isEmpty(locatorUrl) )
        {
            return null;
        }

        if( !locatorUrl.startsWith(UiPageObjectFieldLocatorUrl.UrlSchemeWithQuerySeparator) )
        {
            throw new TestError(UiPageObjectFieldLocatorSupport.class, "parseUrl", "startWith", //$NON-NLS-1$ //$NON-NLS-2$
                    "Unrecognised url.  URL: {0}", //$NON-NLS-1$
                    new Object[] { locatorUrl });
        }

        UiPageObjectFieldLocatorUrl locator = new UiPageObjectFieldLocatorUrl();
        // The locator's fields are filled from the text after the prefix.
        UrlSupport.fromUrl(locator, locatorUrl, UiPageObjectFieldLocatorUrl.UrlSchemeWithQuerySeparator);

        return locator;
    }

    /**
     * Format a locator object into its url representation.
     * 
     * @param locator
     *            The locator to format.
     * 
     * @return The url formatted locator.
     */
    public static String encodeUriString( UiPageObjectFieldLocatorUrl locator )
    {
        return UrlSupport.toUrl(locator, UiPageObjectFieldLocatorUrl.UrlSchemeWithQuerySeparator);
    }

}
