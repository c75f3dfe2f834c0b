/*
 * Recognises, parses and writes "db:sqlquery?" URLs to and from SqlQueryUrl objects. The field
 * mapping is left to UrlSupport, which is given the prefix to strip or prepend.
 */
package com.elridor.core.connection.jdbc;

import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.ui.java.AbstractUiSupport;
import com.elridor.core.support.java.UrlSupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SqlQuerySupport extends AbstractUiSupport {

	public static final String UiTargetScheme = "db:sqlquery";
	/**
	 * The question mark is part of the required prefix, so a bare "db:sqlquery" is rejected by
	 * testUrl, parseUrl and updateUrl.
	 */
	public static final String UiTargetSchemeWithQuerySeparator = UiTargetScheme + "?";
	
	/**
	 * Pairs one value name with a list of values.
	 */
	public static class NamedValueList {
		public String valueName;
		public List<Object> values = new ArrayList<Object>();
	}	
	
	public static boolean testUrl(String url) {
		if (url == null || !url.startsWith(UiTargetSchemeWithQuerySeparator)) {
			return false;
		}
		return true;
	}

	public static SqlQueryUrl parseUrl(String url) {
		
		// Null or empty input returns null instead of throwing, but any other text must carry the
		// prefix.
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		
		if (!url.startsWith(UiTargetSchemeWithQuerySeparator)) {
			throw new TestError(SqlQuerySupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {1}", url);
		}
		
		SqlQueryUrl result = new SqlQueryUrl();
		
		UrlSupport.fromUrl(result, url, UiTargetSchemeWithQuerySeparator);
		
		return result;
	}

	/**
	 * Fills the given object instead of a new one, and a null or empty URL returns it untouched.
	 */
	public static SqlQueryUrl updateUrl(SqlQueryUrl sqlQueryUrl, String url) {
		
		if (StringUtils.isEmpty(url)) {
			return sqlQueryUrl;
		}
		
		if (!url.startsWith(UiTargetSchemeWithQuerySeparator)) {
			throw new TestError(SqlQuerySupport.class, "parseUrl", "startWith", "Unrecognised url.  URL: {1}", url);
		}
		
		UrlSupport.fromUrl(sqlQueryUrl, url, UiTargetSchemeWithQuerySeparator);
		
		return sqlQueryUrl;
	}

	/**
	 * Reverse of parseUrl: writes the object's fields after the prefix.
	 */
	public static String encodeUriString(SqlQueryUrl sqlQueryUrl) {
		return UrlSupport.toUrl(sqlQueryUrl, UiTargetSchemeWithQuerySeparator);
	}
	
}
