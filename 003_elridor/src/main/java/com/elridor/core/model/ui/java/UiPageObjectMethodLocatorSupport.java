/*
 * Applies the same pattern to "ui:pageobject:method?" strings. testUrl checks the prefix, parseUrl
 * fills a UiPageObjectMethodLocatorUrl from the text after it through UrlSupport, and
 * encodeUriString turns one back into a prefixed string.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

public class UiPageObjectMethodLocatorSupport extends AbstractUiSupport {

    public static boolean testUrl(String url) {

        // The prefix match is case-sensitive, and null returns false instead of throwing.
        if (url == null || !url.startsWith("ui:pageobject:method?")) {
            return false;
        }
        return true;
    }

    public static UiPageObjectMethodLocatorUrl parseUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        if (!url.startsWith("ui:pageobject:method?")) {
            throw new TestError(UiPageObjectMethodLocatorSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {0}", url);
        }

        final UiPageObjectMethodLocatorUrl instance = new UiPageObjectMethodLocatorUrl();
        // The prefix is passed in so UrlSupport reads only the part after it into the new
        // instance.
        UrlSupport.fromUrl(instance, url, "ui:pageobject:method?");
        return instance;
    }

    public static String encodeUriString(UiPageObjectMethodLocatorUrl sfFieldLocatorUrl) {
        return UrlSupport.toUrl(sfFieldLocatorUrl, "ui:pageobject:method?");
    }
}
