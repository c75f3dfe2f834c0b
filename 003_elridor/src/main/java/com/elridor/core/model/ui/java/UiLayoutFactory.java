/*
 * Keeps a registry from URL prefixes to layout classes. parseLayoutUrl builds a layout by handing
 * the whole URL to the String constructor of the first registered class whose prefix matches.
 * Registration checks by reflection that this constructor exists, so a class that lacks it fails
 * when registered rather than when a URL is parsed.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.ui.api.IUiLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class UiLayoutFactory {

  private static Map<String, Class<? extends IUiLayout>> layoutMap =
      new HashMap<String, Class<? extends IUiLayout>>();

  public static void registerLayout(String urlPrefix, Class<? extends IUiLayout> layoutClass) {
    // These asserts only run when the JVM has assertions enabled. Registering a prefix that is
    // already present replaces its class.
    assert (urlPrefix != null);
    assert (layoutClass != null);
    try {
      layoutClass.getConstructor(String.class);
    } catch (Exception e) {
      throw new TestError(
          UiLayoutFactory.class,
          "registerLayout",
          "ctor",
          "The layout does not have the required constructor.  Layout: {1}",
          layoutClass.getCanonicalName());
    }
    layoutMap.put(urlPrefix, layoutClass);
  }

  public static IUiLayout parseLayoutUrl(String url) {
    if (url == null) {
      return null;
    }
    // Entries are scanned in HashMap order, which is unspecified. If two registered prefixes both
    // match a URL, such as "grid:" and "grid:wide", which class builds it is not fixed.
    for (Map.Entry<String, Class<? extends IUiLayout>> entry : layoutMap.entrySet()) {
      if (url.startsWith(entry.getKey())) {
        try {
          Constructor<? extends IUiLayout> ctor = entry.getValue().getConstructor(String.class);
          return ctor.newInstance(url);
        } catch (Exception e) {
          // A failure in the layout constructor is wrapped in TestError with the cause kept. A URL
          // that matches no prefix returns null below without an error.
          throw new TestError(
              e,
              UiLayoutFactory.class,
              "parseLayoutUrl",
              "newInstance",
              "Error parsing layout.  Layout: {1}, Url: {2}.",
              entry.getValue().getCanonicalName(),
              url);
        }
      }
    }
    return null;
  }
}
