/*
 * Handles "ui:pageobject:target?" locator strings. testUrl answers whether a string carries the
 * prefix, parseUrl builds a UiPageObjectTargetUrl from one, and encodeUriString does the reverse.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

public class UiPageObjectTargetSupport extends AbstractUiSupport {

    public static boolean testUrl(String url) {

        if (url == null || !url.startsWith("ui:pageobject:target?")) {
            return false;
        }
        return true;
    }

    public static UiPageObjectTargetUrl parseUrl(String url) {
        // Blank input returns null before the prefix test, so only non-empty strings can raise
        // TestError.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        if (!url.startsWith("ui:pageobject:target?")) {
            throw new TestError(UiPageObjectTargetSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {0}", url);
        }

        final UiPageObjectTargetUrl instance = new UiPageObjectTargetUrl();
        UrlSupport.fromUrl(instance, url, "ui:pageobject:target?");
        return instance;
    }

    public static String encodeUriString(UiPageObjectTargetUrl sfFieldLocatorUrl) {
        return UrlSupport.toUrl(sfFieldLocatorUrl, "ui:pageobject:target?");
    }
}
