/*
 * Recognises, parses and builds locator strings that start with "ui:pageobject:field?". UrlSupport
 * maps the text after that prefix to and from a UiPageObjectFieldLocatorUrl.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.UrlSupport;

import org.apache.commons.lang3.StringUtils;

public class UiPageObjectFieldLocatorSupport extends AbstractUiSupport {

    public static boolean testUrl(String url) {

        // Only a prefix test; it does not check that the rest of the string parses.
        if (url == null || !url.startsWith("ui:pageobject:field?")) {
            return false;
        }
        return true;
    }

    public static UiPageObjectFieldLocatorUrl parseUrl(String url) {
        // Null and empty input give null. Any other string without the prefix throws TestError
        // with the URL in its message.
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        if (!url.startsWith("ui:pageobject:field?")) {
            throw new TestError(UiPageObjectFieldLocatorSupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {0}", url);
        }

        final UiPageObjectFieldLocatorUrl instance = new UiPageObjectFieldLocatorUrl();
        UrlSupport.fromUrl(instance, url, "ui:pageobject:field?");
        return instance;
    }

    public static String encodeUriString(UiPageObjectFieldLocatorUrl sfFieldLocatorUrl) {
        return UrlSupport.toUrl(sfFieldLocatorUrl, "ui:pageobject:field?");
    }
}
