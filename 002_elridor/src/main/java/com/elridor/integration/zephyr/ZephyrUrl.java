/*
 * Holds the Jira connection fields shared by the Zephyr URL variants and converts them to and from
 * three forms. These are a public prefixed string of ';'-separated key=value pairs, a plain
 * property map and a secure-property map. Subclasses supply the prefix and the default endpoint
 * and may override the secure-property hooks, which do nothing here. fromPublicString resets the
 * endpoint to its default before parsing, and toPublicString omits the endpoint while it equals
 * that default, so a default endpoint round-trips without appearing in the string.
 */
package com.elridor.integration.zephyr;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class ZephyrUrl extends AbstractConnectionUrlImplementation {

	private static final String PROP_JIRA_ENDPOINT = "jiraEndpoint";
	private static final String PROP_JIRA_INSTANCE_URL = "jiraInstanceUrl";
	private static final String PROP_JIRA_USERNAME = "jiraUsername";
	private static final String PROP_PROJECT_KEY = "projectKey";
	public static final String DEFAULT_JIRA_INSTANCE_URL = "https://your-domain.atlassian.net";

	private String projectKey;
	private String jiraInstanceUrl;
	private String jiraEndpoint;
	private String jiraUsername;

	public ZephyrUrl() {
	}

	/**
	 * Calls overridable methods during construction, so a subclass's getUrlPrefix and
	 * getDefaultJiraEndpoint must work before that subclass's own constructor body runs.
	 */
	public ZephyrUrl(String publicString, Map<String, String> secretProperties) {
		if (!StringUtils.isEmpty(publicString)) {
			this.fromPublicString(publicString);
		}
		if (!CollectionSupport.isNullOrEmpty(secretProperties)) {
			this.fromSecureProperties(secretProperties);
		}
	}

	public abstract String getUrlPrefix();

	public abstract String getDefaultJiraEndpoint();

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// Nothing by default
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		// Nothing by default
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		// Null fields are left out of the map rather than written as null values.
		if (jiraInstanceUrl != null) {
			propertyMap.put(PROP_JIRA_INSTANCE_URL, jiraInstanceUrl);
		}
		if (jiraEndpoint != null) {
			propertyMap.put(PROP_JIRA_ENDPOINT, jiraEndpoint);
		}
		if (jiraUsername != null) {
			propertyMap.put(PROP_JIRA_USERNAME, jiraUsername);
		}
		if (projectKey != null) {
			propertyMap.put(PROP_PROJECT_KEY, projectKey);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Only keys present in the map are applied, and absent keys keep the current value. A
		// present key with a null value sets its field to null.
		if (propertyMap.containsKey(PROP_JIRA_INSTANCE_URL)) {
			jiraInstanceUrl = propertyMap.get(PROP_JIRA_INSTANCE_URL);
		}
		if (propertyMap.containsKey(PROP_JIRA_ENDPOINT)) {
			jiraEndpoint = propertyMap.get(PROP_JIRA_ENDPOINT);
		}
		if (propertyMap.containsKey(PROP_JIRA_USERNAME)) {
			jiraUsername = propertyMap.get(PROP_JIRA_USERNAME);
		}
		if (propertyMap.containsKey(PROP_PROJECT_KEY)) {
			projectKey = propertyMap.get(PROP_PROJECT_KEY);
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		// Strips the prefix by length without checking it, so callers must pass a string that
		// starts with getUrlPrefix().
		urlString = urlString.substring(getUrlPrefix().length());
		jiraEndpoint = getDefaultJiraEndpoint();
		String[] pairs = urlString.split(";");
		for (String pair : pairs) {
			int equalsPos = pair.indexOf('=');
			String key;
			String value;
			if (equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos + 1);
			} else {
				// A bare key without '=' gets a null value and is therefore ignored below.
				key = pair;
				value = null;
			}
			// Unknown keys and empty values are skipped. Fields other than jiraEndpoint are not
			// reset first, so values set earlier survive when the string omits them.
			if (PROP_JIRA_INSTANCE_URL.equals(key) && !StringUtils.isEmpty(value)) {
				jiraInstanceUrl = value;
			} else if (PROP_JIRA_ENDPOINT.equals(key) && !StringUtils.isEmpty(value)) {
				jiraEndpoint = value;
			} else if (PROP_JIRA_USERNAME.equals(key) && !StringUtils.isEmpty(value)) {
				jiraUsername = value;
			} else if (PROP_PROJECT_KEY.equals(key) && !StringUtils.isEmpty(value)) {
				projectKey = value;
			}
		}
	}

	@Override
	public String toPublicString() {
		String urlPrefix = getUrlPrefix();
		StringBuilder urlBuilder = new StringBuilder(urlPrefix);
		// Pairs are written in the fixed order projectKey, jiraInstanceUrl, jiraUsername,
		// jiraEndpoint. Each pair gets a leading ';' only when something beyond the prefix is
		// already written, for example "zephyr:server:projectKey=ABC;jiraUsername=u1".
		if (!StringUtils.isEmpty(projectKey)) {
			if (urlBuilder.length() > urlPrefix.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(PROP_PROJECT_KEY).append('=').append(projectKey);
		}
		if (!StringUtils.isEmpty(jiraInstanceUrl)) {
			if (urlBuilder.length() > urlPrefix.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(PROP_JIRA_INSTANCE_URL).append('=').append(jiraInstanceUrl);
		}
		if (!StringUtils.isEmpty(jiraUsername)) {
			if (urlBuilder.length() > urlPrefix.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(PROP_JIRA_USERNAME).append('=').append(jiraUsername);
		}		
		// equals is called on getDefaultJiraEndpoint(), so subclasses must return a non-null
		// default.
		if (!StringUtils.isEmpty(jiraEndpoint) && (!getDefaultJiraEndpoint().equals(jiraEndpoint))) {
			if (urlBuilder.length() > urlPrefix.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(PROP_JIRA_ENDPOINT).append('=').append(jiraEndpoint);
		}
		return urlBuilder.toString();
	}

	public String getJiraInstanceUrl() {
		return jiraInstanceUrl;
	}

	public void setJiraInstanceUrl(String jiraInstanceUrl) {
		this.jiraInstanceUrl = jiraInstanceUrl;
	}

	public String getJiraEndpoint() {
		return jiraEndpoint;
	}

	public void setJiraEndpoint(String jiraEndpoint) {
		this.jiraEndpoint = jiraEndpoint;
	}
	
	public String getJiraUsername() {
		return jiraUsername;
	}	

	public void setJiraUsername(String jiraUsername) {
		this.jiraUsername = jiraUsername;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
}
