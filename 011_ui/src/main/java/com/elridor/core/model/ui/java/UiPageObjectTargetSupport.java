package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts page targets to and from their "ui:pageobject:target?" url form.
 */
public class UiPageObjectTargetSupport extends AbstractUiSupport
{
    //
    // Operations
    //
    public static boolean testUrl( String locatorUri )
    {
        // The match includes the trailing "?", so the bare scheme on its own is not recognised.
        if (locatorUri != null && locatorUri.startsWith(UiPageObjectTargetUrl.UrlSchemeWithQuerySeparator))
        {
            return true;
        }
        return false;
    }

    /**
     * Parses a page target locator url representation into a locator object.
     * @param locatorUrl The url to parse.
     * @return The parsed locator object.
     */
    public static UiPageObjectTargetUrl parseUrl( String locatorUrl )
    {
        // A null or empty string gives null rather than an error. Any other string without the
        // prefix throws TestError.
        if (StringUtils.isEmpty(locatorUrl))
        {
            return null;
        }

        if (!locatorUrl.startsWith(UiPageObjectTargetUrl.UrlSchemeWithQuerySeparator))
        {
            throw new TestError(UiPageObjectTargetSupport.class,
                "parseUrl", //$NON-NLS-1$
                "startWith", //$NON-NLS-1$
                "Unrecognised url.  URL: {0}", //$NON-NLS-1$
                new Object[] { locatorUrl } );
        }

        UiPageObjectTargetUrl locator = new UiPageObjectTargetUrl();
        UrlSupport.fromUrl(locator, locatorUrl, UiPageObjectTargetUrl.UrlSchemeWithQuerySeparator);

        return locator;
    }

    /**
     * Format a locator object into its url representation.
     * @param locator The locator to format.
     * @return The url formatted locator.
     */
    public static String encodeUriString( UiPageObjectTargetUrl locator )
    {
        return UrlSupport.toUrl( locator, UiPageObjectTargetUrl.UrlSchemeWithQuerySeparator );
    }

}
