/*
 * Parses and builds "ui:wait:autoRetry:" URLs that carry two settings, an enabled flag and a
 * timeout in seconds, held in AutoRetryWaitUrl. parseUrl strips the prefix and applies the known
 * query parameters over the defaults of enabled and 10 seconds; unknown parameters are ignored.
 * encodeUriString writes enabled only when false and the timeout only when positive. All members
 * are static, and the private constructor throws.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.ui.java.AbstractUiSupport;
import com.elridor.core.support.java.MessageSupport;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for parsing and encoding auto-retry wait UI URLs.
 *
 */
public class AutoRetryWaitSupport extends AbstractUiSupport {
	public final static String UI_SCHEME = "ui:wait:autoRetry";
	public final static String UI_SCHEME_WITH_COLON = UI_SCHEME + ":";

	/**
	 * Each new AutoRetryWaitUrl starts with this value, so a parsed URL without a valid timeout
	 * keeps 10.
	 */
	private static final int DEFAULT_TIMEOUT_IN_SECONDS = 10;

	private AutoRetryWaitSupport() {
		throw new IllegalStateException("This is a utility class and cannot be instantiated.");
	}

	public static class NamedValueList {
		public String valueName;
		public List<Object> values = new ArrayList<>();
	}

	public static boolean testUrl(String url) {
		// The trailing colon is required: "ui:wait:autoRetry" alone returns false.
		if (url != null && url.startsWith(UI_SCHEME_WITH_COLON))
			return true;

		return false;
	}

	public static class AutoRetryWaitUrl {
		private boolean enabled = true;
		private int timeoutSecs = DEFAULT_TIMEOUT_IN_SECONDS;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public int getTimeoutSecs() {
			return timeoutSecs;
		}

		public void setTimeoutSecs(int timeoutSecs) {
			this.timeoutSecs = timeoutSecs;
		}
	}

	public static AutoRetryWaitUrl parseUrl(String url) {
		// A null or empty input gives null rather than defaults; the bare prefix gives a default
		// object.
		if (StringUtils.isEmpty(url))
			return null;

		if (!url.startsWith(UI_SCHEME_WITH_COLON)) {
			throw new TestError(AutoRetryWaitSupport.class, "parseUrl", "startWith",
					"Unrecognised url.  URL: {0}", url);
		}

		// Consume the scheme prefix.
		url = url.substring(UI_SCHEME_WITH_COLON.length());

		AutoRetryWaitUrl result = new AutoRetryWaitUrl();
		if (!StringUtils.isEmpty(url)) {
			try {
				Map<String, List<String>> params = parseQueryString(url);

				for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
					// Only the first value of a repeated parameter counts, and it is decoded
					// before any comparison.
					String firstValue = decodeString(paramEntry.getValue().get(0));

					// Process the known Url parameters
					if ("enabled".equals(paramEntry.getKey()))
						result.enabled = !"false".equals(firstValue);
					else if ("timeout".equals(paramEntry.getKey())) {
						try {
							// Unparsable text such as timeout=abc is ignored and keeps the earlier
							// value; zero and negative numbers are accepted.
							result.timeoutSecs = Integer.parseInt(firstValue);
						} catch (NumberFormatException nfEx) {
						}
					}
				}
			} catch (UnsupportedEncodingException ex) {
				throw new TestError(AutoRetryWaitSupport.class, "parseUrl", "parseQueryString",
						"Error parsing Query String.  URL: {0}, Messages: {1}", url,
						MessageSupport.getExceptionMessages(ex));
			}
		}

		return result;
	}

	public static String encodeUriString(AutoRetryWaitUrl autoRetryWaitUrl) {
		StringBuilder urlBuilder = new StringBuilder(UI_SCHEME_WITH_COLON);

		boolean firstParam = true;
		// Add the disabled flag if set, and any positive timeout.
		if (!autoRetryWaitUrl.enabled) {
			urlBuilder.append(firstParam ? "" : "&").append("enabled=false");
			firstParam = false;
		}
		// A zero or negative timeout is dropped and parses back as 10. Enabled with 10 seconds
		// encodes as "ui:wait:autoRetry:timeout=10"; disabled with 30 encodes as
		// "ui:wait:autoRetry:enabled=false&timeout=30".
		if (autoRetryWaitUrl.timeoutSecs > 0) {
			urlBuilder.append(firstParam ? "" : "&").append("timeout=")
					.append(Integer.toString(autoRetryWaitUrl.timeoutSecs));
			firstParam = false;
		}

		return urlBuilder.toString();

	}
}
