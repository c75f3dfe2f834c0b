/*
 * Converts locator strings with the "ui:pageobject:row?" prefix to and from
 * UiPageObjectRowLocatorUrl through UrlSupport.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

public class UiPageObjectRowLocatorSupport extends AbstractUiSupport {

    public static boolean testUrl(String url) {

        if (url == null || !url.startsWith("ui:pageobject:row?")) {
            return false;
        }
        return true;
    }

    public static UiPageObjectRowLocatorUrl parseUrl(String url) {
        // Null or empty input gives null, an unprefixed string throws TestError, and anything else
        // yields a new instance. parseUrl and encodeUriString use the same prefix, so output of
        // one is accepted by the other.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        if (!url.startsWith("ui:pageobject:row?")) {
            throw new TestError(UiPageObjectRowLocatorSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {0}", url);
        }

        final UiPageObjectRowLocatorUrl instance = new UiPageObjectRowLocatorUrl();
        UrlSupport.fromUrl(instance, url, "ui:pageobject:row?");
        return instance;
    }

    public static String encodeUriString(UiPageObjectRowLocatorUrl sfFieldLocatorUrl) {
        return UrlSupport.toUrl(sfFieldLocatorUrl, "ui:pageobject:row?");
    }
}
