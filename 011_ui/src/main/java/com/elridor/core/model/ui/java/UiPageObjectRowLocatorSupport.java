package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts row locators to and from their "ui:pageobject:row?" url form.
 */
public class UiPageObjectRowLocatorSupport extends AbstractUiSupport
{

    //
    // Operations
    //
    public static boolean testUrl( String locatorUri )
    {
        // The match includes the trailing "?", so the bare scheme on its own is not recognised.
        if( (locatorUri != null && locatorUri.startsWith(UiPageObjectRowLocatorUrl.UrlSchemeWithQuerySeparator)) )
        {
            return true;
        }
        return false;
    }

    /**
     * Parses a row locator url representation into a locator object.
     * 
     * @param locatorUrl
     *            The url to parse.
     * 
     * @return The parsed locator object.
     */
    public static UiPageObjectRowLocatorUrl parseUrl( String locatorUrl )
    {
        // A null or empty string gives null rather than an error. Any other string without the
        // prefix throws TestError.
        if( StringUtils.isEmpty(locatorUrl) )
        {
            return null;
        }

        if( !locatorUrl.startsWith(UiPageObjectRowLocatorUrl.UrlSchemeWithQuerySeparator) )
        {
            throw new TestError(UiPageObjectRowLocatorSupport.class, "parseUrl", "startWith", //$NON-NLS-1$ //$NON-NLS-2$
                    "Unrecognised url.  URL: {0}", //$NON-NLS-1$
                    new Object[] { locatorUrl });
        }

        UiPageObjectRowLocatorUrl locator = new UiPageObjectRowLocatorUrl();
        // The locator's fields are filled from the text after the prefix.
        UrlSupport.fromUrl(locator, locatorUrl, UiPageObjectRowLocatorUrl.UrlSchemeWithQuerySeparator);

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
    public static String encodeUriString( UiPageObjectRowLocatorUrl locator )
    {
        return UrlSupport.toUrl(locator, UiPageObjectRowLocatorUrl.UrlSchemeWithQuerySeparator);
    }

}
