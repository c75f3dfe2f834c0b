/*
 * Builds the parts of an AWS Signature Version 4 signature that do not depend on how the signature
 * is delivered. A subclass holds one endpoint, method, service and region, and formats the request
 * time with the two UTC formatters. It then chains getCanonicalRequest, fed by the canonical
 * header, path and query helpers, into getStringToSign, and uses sign to derive the key and
 * signature. hash and urlEncode are the shared primitives underneath.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.support.java.BinaryUtils;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common parts of AWS Signature Version 4: canonical request, string to sign and the derived
 * signing key, for one endpoint, HTTP method, service and region.
 */
public abstract class AWS4SignerBase {

	protected final URL endpointUrl;
	protected final String httpMethod;
	protected final String serviceName;
	protected final String regionName;

	/**
	 * Both formats are pinned to UTC, so the timestamps do not depend on the JVM's default time
	 * zone.
	 */
	protected final SimpleDateFormat dateTimeFormat;
	protected final SimpleDateFormat dateStampFormat;

	protected AWS4SignerBase(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
		this.endpointUrl = endpointUrl;
		this.httpMethod = httpMethod;
		this.serviceName = serviceName;
		this.regionName = regionName;
		dateTimeFormat = new SimpleDateFormat(AWSAuthenticationHandler.ISO8601BasicFormat);
		dateTimeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
		dateStampFormat = new SimpleDateFormat(AWSAuthenticationHandler.DateStringFormat);
		dateStampFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
	}

	/** Header names in lower case, sorted and joined with ';'. */
	protected static String getCanonicalizeHeaderNames(Map<String, String> headers) {
		List<String> names = new ArrayList<String>();
		for (String name : headers.keySet()) {
			names.add(name.toLowerCase());
		}
		// Names are lower-cased before sorting, so {"X-Amz-Date", "Host"} gives "host;x-amz-date".
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return String.join(";", names);
	}

	/** "name:value\n" for each header, names in lower case and sorted, values trimmed. */
	protected static String getCanonicalizedHeaderString(Map<String, String> headers) {
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Leading and trailing whitespace is trimmed and inner runs collapse to one space, so
			// "  a   b " becomes "a b". The TreeMap sorts by the lower-cased name, the same order
			// as getCanonicalizeHeaderNames.
			sorted.put(header.getKey().toLowerCase(), header.getValue().trim().replaceAll("\\s+", " "));
		}
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> header : sorted.entrySet()) {
			buffer.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		}
		return buffer.toString();
	}

	protected static String getCanonicalRequest(URL endpoint, String httpMethod, String queryParameters,
			String canonicalizedHeaderNames, String canonicalizedHeaders, String bodyHash) {
		// canonicalizedHeaders already ends with '\n', so the added newline leaves an empty line
		// between the last header and the header-name list.
		return httpMethod + "\n" + getCanonicalizedResourcePath(endpoint) + "\n" + queryParameters + "\n"
				+ canonicalizedHeaders + "\n" + canonicalizedHeaderNames + "\n" + bodyHash;
	}

	/** The URL path with every segment encoded; "/" when the path is empty. */
	protected static String getCanonicalizedResourcePath(URL endpoint) {
		String path = endpoint == null ? null : endpoint.getPath();
		if (path == null || path.isEmpty()) {
			return "/";
		}
		// The whole path is encoded and the slashes are put back, so segments keep their
		// separators: "/a b/c" becomes "/a%20b/c".
		String encoded = urlEncode(path).replace("%2F", "/");
		return encoded.startsWith("/") ? encoded : "/" + encoded;
	}

	/** The endpoint's query parameters, encoded and sorted by name. */
	protected static String getCanonicalizedQueryString(URL endpoint) {
		String query = endpoint == null ? null : endpoint.getQuery();
		if (query == null || query.isEmpty()) {
			return "";
		}
		Map<String, String> sorted = new TreeMap<String, String>();
		for (String pair : query.split("&")) {
			int equalsPos = pair.indexOf('=');
			String name = equalsPos >= 0 ? pair.substring(0, equalsPos) : pair;
			String value = equalsPos >= 0 ? pair.substring(equalsPos + 1) : "";
			// Each name and value is decoded and re-encoded, so raw and already-encoded forms sign
			// alike. '+' is first turned into %2B so it decodes to a literal plus, not a space.
			// "b=2&a=x+y" becomes "a=x%2By&b=2"; a pair with no '=' gets an empty value, and a
			// repeated name keeps only its last value.
			sorted.put(urlEncode(URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8)),
					urlEncode(URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8)));
		}
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> parameter : sorted.entrySet()) {
			if (buffer.length() > 0) {
				buffer.append('&');
			}
			buffer.append(parameter.getKey()).append('=').append(parameter.getValue());
		}
		return buffer.toString();
	}

	protected static String getStringToSign(String scheme, String algorithm, String dateTime, String scope,
			String canonicalRequest) {
		// The last line is the lower-case hex of the SHA-256 of the canonical request.
		return scheme + "-" + algorithm + "\n" + dateTime + "\n" + scope + "\n" + BinaryUtils.toHex(hash(canonicalRequest));
	}

	/** SHA-256 of the UTF-8 bytes of the text; an absent text hashes as empty. */
	public static byte[] hash(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			return md.digest();
		} catch (Exception e) {
			throw new RuntimeException("Unable to compute hash while signing request: " + e.getMessage(), e);
		}
	}

	/**
	 * Computes HMAC-SHA256 of the UTF-8 text under the given key; callers chain these calls so
	 * each output becomes the next key.
	 */
	protected static byte[] sign(String stringData, byte[] key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(stringData.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException("Unable to calculate a request signature: " + e.getMessage(), e);
		}
	}

	private static String urlEncode(String text) {
		// Turns Java's form encoding into percent-encoding: '+' (a space) becomes %20, '*' becomes
		// %2A and %7E goes back to '~', so "a b*~" gives "a%20b%2A~".
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
