/*
 * Reads JavaScript resources from the class path by resource path and keeps their text in a cache,
 * so a path is read again only after it drops out of the cache. The public constants are resource
 * paths for the scripts that callers pass in. The runtime configuration is used only for its test
 * logger, when a resource is missing or cannot be read.
 */
package com.elridor.core.support.java;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public class JsScriptSupport {

	public static String SCROLLINTOVIEWCENTER_SCRIPT_RESOURCE =
			"resources/ScrollIntoViewCenter.js";

	public static String SCROLLINTOVIEWCENTERHORIZONTAL_SCRIPT_RESOURCE =
			"resources/ScrollElementHorizontal.js";

	public static String SCROLLINTOVIEWALIGNEDBOTTOM_SCRIPT_RESOURCE =
			"resources/ScrollIntoViewAlignedBottom.js";

	public static String SCROLLINTOVIEWIFNEEDED_SCRIPT_RESOURCE =
			"resources/ScrollIntoViewIfNeeded.js";

	public static String SCROLLRELATEDLISTELEMENTINVIEW_SCRIPT_RESOURCE =
			"resources/ScrollRelatedListElementInView.js";

	public static String DOUBLE_CLICK_SCRIPT_RESOURCE =
			"resources/javascript/DoubleClickForEdge.js";

	/**
	 * Size-bounded cache. Past 100 distinct paths, entries are evicted and read again from the
	 * class path on their next request.
	 */
	private static final Cache<String, String> scriptsCache =
			CacheBuilder
					.newBuilder()
					.maximumSize (100)
					.build ();

	/**
	 * Get a script out of the class path resources by resource path, caching it.
	 *
	 * @return the script, or null if it could not be read
	 */
	public static String getScriptFromResourceFile(IRuntimeConfiguration runtimeConfiguration, String resourcePath){

		// Failed loads are never cached, so every later call for a missing or unreadable path
		// tries again and logs again.
		if (scriptsCache.getIfPresent(resourcePath) == null) {
			InputStream inputStream = JsScriptSupport.class.getClassLoader().getResourceAsStream (resourcePath);

			if (inputStream == null){
				runtimeConfiguration
					.getTestLogger ()
					.log (Level.SEVERE, "The resource was not found on the class path.  Expected path: {0}", resourcePath);
				return null;
			}

			try {
				scriptsCache.put(resourcePath, FileSupport.readStreamAsString (inputStream, null));
			} catch (IOException e) {
				runtimeConfiguration
                    .getTestLogger()
                    .severe(String.format("Failed to read resource from the class path.  Expected path: %s , cause: %s", resourcePath, MessageSupport.getExceptionClassesAndMessages (e)));
				return null;
			}
		}

		return scriptsCache.getIfPresent(resourcePath);
	}
}
