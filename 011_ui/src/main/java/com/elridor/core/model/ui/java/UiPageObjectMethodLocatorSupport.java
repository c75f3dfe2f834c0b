package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts method locators to and from their "ui:pageobject:method?" url form. The prefix is
 * written inline here in three places, so all of them must be kept identical.
 */
public class UiPageObjectMethodLocatorSupport extends AbstractUiSupport
{

    //
    // Operations
    //
    public static boolean testUrl( String locatorUri )
    {
        // The match includes the trailing "?", so the bare scheme on its own is not recognised.
        if( (locatorUri != null && locatorUri.startsWith("ui:pageobject:method?")) ) //$NON-NLS-1$
        {
            return true;
        }
        return false;
    }

    /**
     * Parses a PageObject method locator url representation into a locator object.
     * 
     * @param locatorUrl
     *            The url to parse.
     * 
     * @return The parsed locator object.
     */
    public static UiPageObjectMethodLocatorUrl parseUrl( String locatorUrl )
    {
        // A null or empty string gives null rather than an error. Any other string without the
        // prefix throws TestError.
        if( StringUtils.isEmpty(locatorUrl) )
        {
            return null;
        }

        if( !locatorUrl.startsWith("ui:pageobject:method?") ) //$NON-NLS-1$
        {
            throw new TestError(UiPageObjectMethodLocatorSupport.class, "parseUrl", "startWith", //$NON-NLS-1$ //$NON-NLS-2$
                    "Unrecognised url.  URL: {0}", //$NON-NLS-1$
                    new Object[] { locatorUrl });
        }

        UiPageObjectMethodLocatorUrl locator = new UiPageObjectMethodLocatorUrl();
        UrlSupport.fromUrl(locator, locatorUrl, "ui:pageobject:method?"); //$NON-NLS-1$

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
    public static String encodeUriString( UiPageObjectMethodLocatorUrl locator )
    {
        return UrlSupport.toUrl(locator, "ui:pageobject:method?"); //$NON-NLS-1$
    }

}
