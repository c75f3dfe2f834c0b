/*
 * Parses and writes the QTP connection URL, which keeps only an install directory and a tests
 * directory, in both its text form and its key/value map form. The constructor fills the fields
 * from the public string when one is given. fromPublicString clears both fields first, so a key
 * missing from the string ends up null. toPublicString and toPropertyMap write only the non-null
 * fields, so an empty value comes back as absent after a round trip.
 */
package com.elridor.core.connection.qtp;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

/**
 * QTP connection URL: "qtp:installDir=...;testsDir=...". It holds no secure properties.
 */
public class QtpUrl extends AbstractConnectionUrlImplementation {
	/**
	 * The same prefix is checked by testUrlString and cut off before the pairs are split.
	 */
	public static final String URL_PREFIX = "qtp:";

	private String installDir;
	private String testsDir;

	public QtpUrl(String publicString, Map<String, String> secureProperties) {
		if (!StringSupport.isNullOrEmpty(publicString)) {
			fromPublicString(publicString);
		}
		if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
			fromSecureProperties(secureProperties);
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		// A null string or one without the exact, case-sensitive prefix throws an Error rather
		// than an exception.
		if (!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		// Resetting first makes a parse replace the old values instead of merging with them.
		installDir = null;
		testsDir = null;
		// Example: "qtp:installDir=C:\QTP;testsDir=" splits into "installDir=C:\QTP" and
		// "testsDir=", and the empty value becomes null. Pairs without '=' and unknown keys are
		// skipped, and if a key repeats, the last pair wins.
		for (String pair : urlString.substring(URL_PREFIX.length()).split(";")) {
			// The split is at the first '=', so a value may itself contain '='.
			int equalsPos = pair.indexOf('=');
			if (equalsPos < 0) {
				continue;
			}
			String key = pair.substring(0, equalsPos);
			String value = StringSupport.nullIfEmpty(pair.substring(equalsPos + 1));
			if (StandardProperties.installDir.name().equals(key)) {
				installDir = value;
			} else if (StandardProperties.testsDir.name().equals(key)) {
				testsDir = value;
			}
		}
	}

	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		if (installDir != null) {
			urlBuilder.append(StandardProperties.installDir.name()).append('=').append(installDir);
		}
		if (testsDir != null) {
			// A ';' goes in only when installDir was written before it. With only testsDir set,
			// the result is "qtp:testsDir=x".
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(StandardProperties.testsDir.name()).append('=').append(testsDir);
		}
		return urlBuilder.toString();
	}

	@Override
	public void toSecureProperties(Map<String, String> secureProperties) {
	}

	@Override
	public void fromSecureProperties(Map<String, String> secureProperties) {
	}

	@Override
	public void toPropertyMap(Map<String, String> properties) {
		if (installDir != null) {
			properties.put(StandardProperties.installDir.name(), installDir);
		}
		if (testsDir != null) {
			properties.put(StandardProperties.testsDir.name(), testsDir);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> properties) {
		// Only keys present in the map are copied; others keep their current values. A key that
		// maps to null sets the field to null.
		if (properties.containsKey(StandardProperties.installDir.name())) {
			installDir = properties.get(StandardProperties.installDir.name());
		}
		if (properties.containsKey(StandardProperties.testsDir.name())) {
			testsDir = properties.get(StandardProperties.testsDir.name());
		}
	}

	public static boolean testUrlString(String urlString) {
		return urlString != null && urlString.startsWith(URL_PREFIX);
	}
}
