/*
 * Recognises, parses and writes interaction URLs that begin with the prefix "ui:interaction?".
 * UrlSupport copies values between that URL text and a UiInteractionUrl instance, in both
 * directions.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.UrlSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UiInteractionSupport {

  public static class NamedValueList {
    public String valueName;

    public List<Object> values = new ArrayList<Object>();
  }

  public static boolean testUrl(String url) {
    if (url != null && url.startsWith("ui:interaction?")) {
      return true;
    }
    return false;
  }

  public static boolean testUrl(String urlString, String interactionName) {
    // The prefix check runs first so that parseUrl is never reached with a foreign URL. For such a
    // URL parseUrl would throw, and this method returns false instead.
    if( !testUrl(urlString) ) {
      return false;
    }
    UiInteractionUrl url = parseUrl(urlString);
    return StringSupport.equals(url.getName(), interactionName);
  }

  public static UiInteractionUrl parseUrl(String url) {
    // Null or empty input gives null rather than an error. Any other text without the prefix
    // throws TestError.
    if (StringUtils.isEmpty(url)) {
      return null;
    }

    if (!url.startsWith("ui:interaction?")) {
      throw new TestError(
          UiInteractionSupport.class,
          "parseUrl",
          "startWith",
          "Unrecognised url.  URL: {0}",
          url);
    }

    UiInteractionUrl instance = new UiInteractionUrl();
    UrlSupport.fromUrl(instance, url, "ui:interaction?");
    return instance;
  }

  public static String encodeUriString(UiInteractionUrl interactionUrl) {
    return UrlSupport.toUrl(interactionUrl, "ui:interaction?");
  }
}
