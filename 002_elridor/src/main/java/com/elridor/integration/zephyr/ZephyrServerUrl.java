/*
 * Represents a server-flavoured Zephyr connection URL, adding a Jira password to the shared fields
 * that ZephyrUrl parses and writes. The public string must start with "zephyr:server:". The
 * password never travels in that string, only as a "{jiraPassword}" placeholder; its value is read
 * from or written to the secure-property map or the plain property map instead.
 * ZephyrSupport.getZephyrUrl picks this class when the cloud prefix test fails and this prefix
 * test passes.
 */
package com.elridor.integration.zephyr;

import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ZephyrServerUrl extends ZephyrUrl {

	private static final String PROP_JIRA_PASSWORD = "jiraPassword";
	private static final String DEFAULT_JIRA_ENDPOINT = "/rest/api/latest";

	public static final String URL_PREFIX = "zephyr:server:";

	private String jiraPassword;

	public ZephyrServerUrl() {
	}
	
	public ZephyrServerUrl(ZephyrServerUrl fromUrl) {
	}

	/**
	 * Parses the public string first, then overlays the password from the secret map. Each step is
	 * skipped when its input is null or empty, which leaves the fields unset.
	 */
	public ZephyrServerUrl(String publicString, Map<String, String> secretProperties) {
		if (!StringUtils.isEmpty(publicString)) {
			this.fromPublicString(publicString);
		}
		if (!CollectionSupport.isNullOrEmpty(secretProperties)) {
			this.fromSecureProperties(secretProperties);
		}
	}

	public static boolean testUrlString(String urlString) {
		// Calls startsWith on the argument, so a null string throws NullPointerException and
		// callers must pass a non-null value.
		return urlString.startsWith(URL_PREFIX);
	}

	@Override
	public String getDefaultJiraEndpoint() {
		return DEFAULT_JIRA_ENDPOINT;
	}

	@Override
	public String getUrlPrefix() {
		return URL_PREFIX;
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// Writes the key even when the password is null, so the map may end up holding a null
		// value.
		securePropertiesMap.put(PROP_JIRA_PASSWORD, jiraPassword);
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		jiraPassword = securePropertiesMap.get(PROP_JIRA_PASSWORD);
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		super.toPropertyMap(propertyMap);
		if (jiraPassword != null) {
			propertyMap.put(PROP_JIRA_PASSWORD, jiraPassword);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		super.fromPropertyMap(propertyMap);
		// Presence of the key decides, so a key present with a null value clears the password.
		if (propertyMap.containsKey(PROP_JIRA_PASSWORD)) {
			jiraPassword = propertyMap.get(PROP_JIRA_PASSWORD);
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		// The prefix is checked here because the parent strips getUrlPrefix().length() characters
		// without verifying them.
		if (!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		super.fromPublicString(urlString);
	}

	@Override
	public String toPublicString() {
		String urlString = super.toPublicString();
		StringBuilder urlBuilder = new StringBuilder(urlString);
		// When a password is set, only a placeholder naming the property is appended. For example,
		// project key ABC gives "zephyr:server:projectKey=ABC;jiraPassword={jiraPassword}". The
		// parent's parser ignores this key when the string is read back.
		if (!StringUtils.isEmpty(jiraPassword)) {
			// A length beyond the prefix means the parent already wrote a pair, so a separator is
			// needed first.
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(PROP_JIRA_PASSWORD).append("={").append(PROP_JIRA_PASSWORD).append("}");
		}
		return urlBuilder.toString();
	}

	public String getJiraPassword() {
		return jiraPassword;
	}

	public void setJiraPassword(String jiraApiToken) {
		this.jiraPassword = jiraApiToken;
	}
}
