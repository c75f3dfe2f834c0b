/*
 * Holds the settings for a Google mail connection: user, authentication type, OAuth tokens and
 * expiry, and an optional SOCKS or HTTP proxy. It converts them to and from three forms. The
 * public string is "google:" followed by ';'-joined key=value pairs, and holds only placeholders
 * for secrets. The secure-properties map holds the password, the tokens and the proxy password,
 * and the property map holds every field. The two-argument constructor rebuilds an instance from
 * the public string and the secure map, and each setter reports its change through
 * firePropertyChange.
 */
package com.elridor.core.connection.google;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.model.base.api.IConnectionUrlImplementation.StandardProperties;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GoogleUrl extends AbstractConnectionUrlImplementation {

	public enum AuthenticationType {
		PASSWORD, OAUTH;
	}

	public enum JavamailProxyType {
		SOCKS, HTTP
	}

	public static final String URL_PREFIX = "google:";

	/**
	 * getAuthenticationType reads null as OAUTH, and OAUTH is never written out, so after a round
	 * trip an absent type and OAUTH mean the same.
	 */
	private AuthenticationType authenticationType;
	private String user;
	private String password;
	private String accessToken;
	private String refreshToken;
	/**
	 * Zero means unset; only values above zero are written to the public string and property map.
	 */
	private long expiryUtc;
	private JavamailProxyType proxyType;
	private String proxyHost;
	/**
	 * As with expiryUtc, zero means unset and is left out of both outgoing forms.
	 */
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;

	public GoogleUrl() {
	}

	/**
	 * Reads authenticationType from the field rather than the getter, so a null type stays null
	 * instead of becoming OAUTH. Fields are assigned directly, so no change events fire.
	 */
	public GoogleUrl(GoogleUrl fromUrl) {
		this.authenticationType = fromUrl.authenticationType;
		this.user = fromUrl.getUser();
		this.password = fromUrl.getPassword();
		this.accessToken = fromUrl.getAccessToken();
		this.refreshToken = fromUrl.getRefreshToken();
		this.expiryUtc = fromUrl.getExpiryUtc();
		this.proxyType = fromUrl.getProxyType();
		this.proxyHost = fromUrl.getProxyHost();
		this.proxyPort = fromUrl.getProxyPort();
		this.proxyUser = fromUrl.getProxyUser();
		this.proxyPassword = fromUrl.getProxyPassword();
	}

	/**
	 * An argument that is null or empty has its step skipped, so a null publicString never reaches
	 * testUrlString. The public string sets only non-secret fields, so the secrets come solely
	 * from secretProperties.
	 */
	public GoogleUrl(String publicString, Map<String, String> secretProperties) {
		if (!StringUtils.isEmpty(publicString)) {
			fromPublicString(publicString);
		}
		if (!CollectionSupport.isNullOrEmpty(secretProperties)) {
			fromSecureProperties(secretProperties);
		}
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		if (!StringUtils.isEmpty(password)) {
			securePropertiesMap.put(StandardProperties.password.name(), this.password);
		}
		else {
			securePropertiesMap.remove(StandardProperties.password.name());
		}
		if (!StringUtils.isEmpty(accessToken)) {
			securePropertiesMap.put(StandardProperties.accessToken.name(), this.accessToken);
		}
		else {
			securePropertiesMap.remove(StandardProperties.accessToken.name());
		}
		if (!StringUtils.isEmpty(refreshToken)) {
			securePropertiesMap.put(StandardProperties.refreshToken.name(), this.refreshToken);
		}
		else {
			securePropertiesMap.remove(StandardProperties.refreshToken.name());
		}
		if (!StringUtils.isEmpty(proxyPassword)) {
			securePropertiesMap.put(StandardProperties.proxyPassword.name(), this.proxyPassword);
		}
		else {
			securePropertiesMap.remove(StandardProperties.proxyPassword.name());
		}
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		this.password = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.password.name()));
		this.accessToken = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.accessToken.name()));
		this.refreshToken = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.refreshToken.name()));
		this.proxyPassword = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.proxyPassword.name()));
	}

	public String getUser() {
		return user;
	}

	/**
	 * The event reports the value stored after nullIfEmpty, not the raw argument.
	 */
	public void setUser(String value) {
		var oldValue = this.user;
		this.user = StringSupport.nullIfEmpty(value);
		firePropertyChange("user", oldValue, this.user);
	}

	public AuthenticationType getAuthenticationType() {
		return this.authenticationType == null ? AuthenticationType.OAUTH : this.authenticationType;
	}
	
	public void setAuthenticationType(AuthenticationType value) {
		var oldValue = this.authenticationType;
		this.authenticationType = value;
		firePropertyChange("authenticationType", oldValue, value);
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		String oldValue = this.password;
		this.password = StringSupport.nullIfEmpty(value);
		firePropertyChange("password", oldValue, this.password);
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Stored as given, so an empty token is kept. toPropertyMap writes an empty token, but
	 * toPublicString and toSecureProperties skip it.
	 */
	public void setAccessToken(String value) {
		String oldValue = this.accessToken;
		this.accessToken = value;
		firePropertyChange("accessToken", oldValue, value);
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		String oldValue = this.refreshToken;
		this.refreshToken = refreshToken;
		firePropertyChange("refreshToken", oldValue, refreshToken);
	}

	public long getExpiryUtc() {
		return expiryUtc;
	}

	public void setExpiryUtc(long expiryUtc) {
		Long oldValue = this.expiryUtc;
		this.expiryUtc = expiryUtc;
		firePropertyChange("expiryUtc", oldValue, expiryUtc);
	}

	public JavamailProxyType getProxyType() {
		return proxyType;
	}

	public void setProxyType(JavamailProxyType proxyType) {
		JavamailProxyType oldValue = this.proxyType;
		this.proxyType = proxyType;
		firePropertyChange("proxyType", oldValue, proxyType);
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		String oldValue = this.proxyHost;
		this.proxyHost = proxyHost;
		firePropertyChange("proxyHost", oldValue, proxyHost);
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		Integer oldValue = this.proxyPort;
		this.proxyPort = proxyPort;
		firePropertyChange("proxyPort", oldValue, proxyPort);
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		String oldValue = this.proxyUser;
		this.proxyUser = proxyUser;
		firePropertyChange("proxyUser", oldValue, proxyUser);
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		String oldValue = this.proxyPassword;
		this.proxyPassword = proxyPassword;
		firePropertyChange("proxyPassword", oldValue, proxyPassword);
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		if (this.user != null) {
			propertyMap.put(StandardProperties.user.name(), this.user);
		}

		if (this.password != null) {
			propertyMap.put(StandardProperties.password.name(), this.password);
		}

		if (this.authenticationType != null && this.authenticationType != AuthenticationType.OAUTH) {
			propertyMap.put(StandardProperties.authenticationType.name(), this.authenticationType.name());
		}

		if (this.accessToken != null) {
			propertyMap.put(StandardProperties.accessToken.name(), this.accessToken);
		}

		if (this.refreshToken != null) {
			propertyMap.put(StandardProperties.refreshToken.name(), this.refreshToken);
		}

		if (this.expiryUtc > 0) {
			propertyMap.put(StandardProperties.expiry.name(), Long.toString(this.expiryUtc));
		}

		if (this.proxyType != null) {
			propertyMap.put(StandardProperties.proxyType.name(), this.proxyType.name());
		}

		if (this.proxyHost != null) {
			propertyMap.put(StandardProperties.proxyHost.name(), this.proxyHost);
		}

		if (this.proxyPort > 0) {
			propertyMap.put(StandardProperties.proxyPort.name(), Integer.toString(this.proxyPort));
		}

		if (this.proxyUser != null) {
			propertyMap.put(StandardProperties.proxyUser.name(), this.proxyUser);
		}

		if (this.proxyPassword != null) {
			propertyMap.put(StandardProperties.proxyPassword.name(), this.proxyPassword);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		if (propertyMap.containsKey(StandardProperties.user.name())) {
			this.user = propertyMap.get(StandardProperties.user.name());
		}

		if (propertyMap.containsKey(StandardProperties.password.name())) {
			this.password = propertyMap.get(StandardProperties.password.name());
		}

		if (propertyMap.containsKey(StandardProperties.authenticationType.name())) {
			this.authenticationType = AuthenticationType.valueOf(propertyMap.get(StandardProperties.authenticationType.name()));
		}

		if (propertyMap.containsKey(StandardProperties.accessToken.name())) {
			this.accessToken = propertyMap.get(StandardProperties.accessToken.name());
		}

		if (propertyMap.containsKey(StandardProperties.refreshToken.name())) {
			this.refreshToken = propertyMap.get(StandardProperties.refreshToken.name());
		}

		if (propertyMap.containsKey(StandardProperties.expiry.name())) {

			this.expiryUtc = Long.parseLong(propertyMap.get(StandardProperties.expiry.name()));
		}

		if (propertyMap.containsKey(StandardProperties.proxyType.name())) {
			try {
				this.proxyType = JavamailProxyType.valueOf(propertyMap.get(StandardProperties.proxyType.name()));
			}
			catch (Exception ex) {
				this.proxyType = null;
			}
		}

		if (propertyMap.containsKey(StandardProperties.proxyHost.name())) {
			this.proxyHost = propertyMap.get(StandardProperties.proxyHost.name());
		}

		if (propertyMap.containsKey(StandardProperties.proxyPort.name())) {
			this.proxyPort = Integer.parseInt(propertyMap.get(StandardProperties.proxyPort.name()));
		}

		if (propertyMap.containsKey(StandardProperties.proxyUser.name())) {
			this.proxyUser = propertyMap.get(StandardProperties.proxyUser.name());
		}

		if (propertyMap.containsKey(StandardProperties.proxyPassword.name())) {
			this.proxyPassword = propertyMap.get(StandardProperties.proxyPassword.name());
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		// Throws an Error rather than an exception when the "google:" prefix is missing. A null
		// string fails with NullPointerException inside testUrlString.
		if (!testUrlString(urlString)) {
			throw new java.lang.Error("The supplied urlString is not a valid instance of this URL.");
		}

		urlString = urlString.substring(URL_PREFIX.length());

		// The fields read from the string are reset before parsing, so one absent from the string
		// does not keep its previous value. The secrets come from fromSecureProperties and are kept.
		this.authenticationType = null;
		this.user = null;

		this.expiryUtc = 0;
		this.proxyType = null;
		this.proxyHost = null;
		this.proxyPort = 0;
		this.proxyUser = null;

		// Each pair splits at its first '=', so "user=a=b" gives the user "a=b". Pairs without '='
		// or with an empty value are skipped, and so are unknown keys, including the secret
		// placeholders written by toPublicString. Example: "user=a;proxyPort=1080;x" sets user to
		// a and proxyPort to 1080 and ignores x.
		String[] pairs = urlString.split(";");
		for (String pair : pairs) {
			String key;
			String value;
			int equalsPos = pair.indexOf('=');
			if (equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos + 1);
			}
			else {
				key = pair;
				value = null;
			}

			// Unlike fromPropertyMap, an unknown name for either enum field throws
			// IllegalArgumentException from valueOf here.
			if (StandardProperties.authenticationType.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.authenticationType = AuthenticationType.valueOf(value);
			}

			if (StandardProperties.user.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.user = value;
			}

			// A non-numeric expiry or port throws NumberFormatException, so pairs after it in the
			// string are never applied and their fields stay reset.
			if (StandardProperties.expiry.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.expiryUtc = Long.parseLong(value);
			}

			if (StandardProperties.proxyType.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.proxyType = JavamailProxyType.valueOf(value);
			}

			if (StandardProperties.proxyHost.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.proxyHost = value;
			}

			if (StandardProperties.proxyPort.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.proxyPort = Integer.parseInt(value);
			}

			if (StandardProperties.proxyUser.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.proxyUser = value;
			}
		}
	}

	@Override
	public String toPublicString() {
		StringBuilder url = new StringBuilder(URL_PREFIX);

		if (!StringUtils.isEmpty(this.user)) {
			// The builder is longer than the prefix only once a pair has been appended, which is
			// exactly when a separator is needed.
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}

			url.append("user=").append(this.user);
		}

		if (!StringUtils.isEmpty(this.password)) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("password={password}");
		}

		if (this.authenticationType != null && this.authenticationType != AuthenticationType.OAUTH) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}

			url.append("authenticationType=").append(this.authenticationType.name());
		}

		if (!StringUtils.isEmpty(this.accessToken)) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("accessToken={accessToken}");
		}

		if (!StringUtils.isEmpty(this.refreshToken)) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("refreshToken={refreshToken}");
		}

		if (this.expiryUtc > 0) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("expiry=").append(this.expiryUtc);
		}

		if (this.proxyType != null) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("proxyType=").append(this.proxyType.name());
		}

		// proxyHost and proxyUser are tested only for null, so an empty value stored by their
		// setters is written as "proxyHost=", which fromPublicString skips on reading.
		if (this.proxyHost != null) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("proxyHost=").append(this.proxyHost);
		}

		if (this.proxyPort > 0) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("proxyPort=").append(this.proxyPort);
		}

		if (this.proxyUser != null) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}
			url.append("proxyUser=").append(this.proxyUser);
		}

		if (!StringUtils.isEmpty(this.proxyPassword)) {
			if (url.length() > URL_PREFIX.length()) {
				url.append(';');
			}

			url.append("proxyPassword={proxyPassword}");
		}

		return url.toString();
	}

	/**
	 * Only the prefix is checked; the pairs are validated when fromPublicString parses them.
	 */
	public static boolean testUrlString(String urlString) {
		return urlString.startsWith(URL_PREFIX);
	}
}
