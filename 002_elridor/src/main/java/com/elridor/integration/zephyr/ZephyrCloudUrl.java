package com.elridor.integration.zephyr;

import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The public form is "zephyr:cloud:" followed by ';'-separated key=value options, for example
 * "zephyr:cloud:zephyrUsername=user1;zephyrAccessKey={zephyrAccessKey}". Secrets appear only as
 * {name} tokens and their values travel through the secure-property methods.
 */
public class ZephyrCloudUrl extends ZephyrUrl {

	// Property names.
	private static final String
		PROP_JIRA_API_TOKEN = "jiraApiToken",
		PROP_ZEPHYR_ACCESS_KEY = "zephyrAccessKey",
		PROP_ZEPHYR_BASE_URL = "zephyrBaseUrl",
		PROP_ZEPHYR_SECRET_KEY = "zephyrSecretKey",
		PROP_ZEPHYR_USERNAME = "zephyrUsername";

	// Defaults.
	private static final String
		DEFAULT_JIRA_ENDPOINT = "/rest/api/3";

	// Prefix.
	public static final String
		URL_PREFIX = "zephyr:cloud:";

	// The default Zephyr endpoint, used when no zephyrBaseUrl is given.
	public static final String
		DEFAULT_ZEPHYR_BASE_URL = "https://prod-api.zephyr4jiracloud.com/connect";
	
	// Authentication and configuration.
	private String
		jiraApiToken,
		zephyrBaseUrl,
		zephyrAccessKey,
		zephyrUsername,
		zephyrSecretKey;

	/**
	 * Constructs an empty {@code ZephyrCloudUrl}.
	 */
	public ZephyrCloudUrl() {	}

	/**
	 * Constructs an empty {@code ZephyrCloudUrl}; the given URL is not copied.
	 * 
	 * @param fromUrl
	 */
	public ZephyrCloudUrl(
		ZephyrCloudUrl			fromUrl
		) {

	}

	/**
	 * Constructs an initialised {@code ZephyrCloudUrl}.
	 * 
	 * @param publicString  
	 * @param secretProperties
	 */
	public ZephyrCloudUrl(
		String					publicString,
		Map<String, String>		secretProperties
		) {

		// Initialize public string?
		if(!StringUtils.isEmpty(publicString))
			fromPublicString(publicString);

		// Initialize secrets?
		if(!CollectionSupport.isNullOrEmpty(secretProperties))
			fromSecureProperties(secretProperties);

		return;
	}
	
	/**
	 * Determines whether the specified {@code urlString} is a valid instance of this type of URL.
	 * 
	 * @param urlString
	 * @return
	 */
	public static boolean testUrlString(
		String				urlString
		) {
		
		// A null urlString throws NullPointerException, and the prefix match is case-sensitive.
		return urlString.startsWith(URL_PREFIX);
	}

	/**
	 * Gets the default Jira endpoint path.
	 * 
	 * @return
	 */
	@Override
	public String getDefaultJiraEndpoint() { return DEFAULT_JIRA_ENDPOINT;
	}

	/**
	 * Gets the URL Prefix, which can be used to select the connector that can deal with it.
	 * 
	 * @return
	 */
	@Override
	public String getUrlPrefix() { return URL_PREFIX; }

	/**
	 * Populates a bag of secure properties.
	 * 
	 * @param securePropertiesMap
	 */
	@Override
	public void toSecureProperties(
		Map<String, String>		securePropertiesMap
		) {

		// Add token and keys from URL.
		securePropertiesMap.put(PROP_JIRA_API_TOKEN, this.jiraApiToken);
		// Only the three secrets go here; the base URL and username travel in the public string.
		securePropertiesMap.put(PROP_ZEPHYR_ACCESS_KEY, this.zephyrAccessKey);
		securePropertiesMap.put(PROP_ZEPHYR_SECRET_KEY, this.zephyrSecretKey);

		return;
	}

	/**
	 * Initializes the secret properties of this {@code ZephyrCloudUrl} from the specified map.
	 * 
	 * @param securePropertiesMap
	 */
	@Override
	public void fromSecureProperties(
		Map<String, String>		securePropertiesMap
		) {

		// Get authentication.
		this.jiraApiToken = securePropertiesMap.get(PROP_JIRA_API_TOKEN);
		// A key missing from the map sets its field to null, unlike fromPropertyMap, which keeps
		// the existing value.
		this.zephyrAccessKey = securePropertiesMap.get(PROP_ZEPHYR_ACCESS_KEY);
		this.zephyrSecretKey = securePropertiesMap.get(PROP_ZEPHYR_SECRET_KEY);

		return;
	}

	/**
	 * Populates a bag of public properties.
	 * 
	 * @param propertyMap
	 */
	@Override
	public void toPropertyMap(
		Map<String, String>		propertyMap
		) {

		super.toPropertyMap(propertyMap);

		// Add the properties that are set.
		if(this.jiraApiToken!=null) propertyMap.put(PROP_JIRA_API_TOKEN, this.jiraApiToken);
		// Null fields are left out, so an absent key means unset.
		if(this.zephyrBaseUrl!=null) propertyMap.put(PROP_ZEPHYR_BASE_URL, this.zephyrBaseUrl);
		if(this.zephyrUsername!=null) propertyMap.put(PROP_ZEPHYR_USERNAME, this.zephyrUsername);
		if(this.zephyrAccessKey!=null) propertyMap.put(PROP_ZEPHYR_ACCESS_KEY, this.zephyrAccessKey);
		if(this.zephyrSecretKey!=null) propertyMap.put(PROP_ZEPHYR_SECRET_KEY, this.zephyrSecretKey);

		return;
	}

	/**
	 * Initializes this {@code ZephyrCloudUrl} from the specified property map.
	 * Only the properties present in the map are changed.
	 * 
	 * @param propertyMap
	 */
	@Override
	public void fromPropertyMap(
		Map<String, String>		propertyMap
		) {

		super.fromPropertyMap(propertyMap);

		// Get the properties that are present.
		if(propertyMap.containsKey(PROP_JIRA_API_TOKEN)) this.jiraApiToken = propertyMap.get(PROP_JIRA_API_TOKEN);
		// containsKey is checked rather than the value, so a key present with a null value clears
		// the field.
		if(propertyMap.containsKey(PROP_ZEPHYR_BASE_URL)) this.zephyrBaseUrl = propertyMap.get(PROP_ZEPHYR_BASE_URL);
		if(propertyMap.containsKey(PROP_ZEPHYR_USERNAME)) this.zephyrUsername = propertyMap.get(PROP_ZEPHYR_USERNAME);
		if(propertyMap.containsKey(PROP_ZEPHYR_ACCESS_KEY)) this.zephyrAccessKey = propertyMap.get(PROP_ZEPHYR_ACCESS_KEY);
		if(propertyMap.containsKey(PROP_ZEPHYR_SECRET_KEY)) this.zephyrSecretKey = propertyMap.get(PROP_ZEPHYR_SECRET_KEY);

		return;
	}

	/**
	 * Initializes this {@code ZephyrCloudUrl} using the specified URL string.
	 * Throws an {@code Error} if the given {@code urlString} is not an instance of this URL.
	 * 
	 * @param urlString
	 */
	@Override
	public void fromPublicString(
		String urlString
		) {
		
		// Test for valid instance?
		if(!testUrlString(urlString))
			throw new Error("The supplied urlString is not a valid instance of this URL.");

		// The prefix is validated before the base class sees the full string; stripping happens
		// only afterwards.
		super.fromPublicString(urlString);

		// Strip prefix.
		urlString = urlString.substring(URL_PREFIX.length());

		// Default base URL.
		this.zephyrBaseUrl = DEFAULT_ZEPHYR_BASE_URL;

		// Split into key-value pairs (';' separated).
		String[]
			pairs = urlString.split(";");

		// Traverse.
		for(String pair: pairs) {
			String
				key,
				value;

			// Is a '=' present?
			int
				equalsPos = pair.indexOf('=');
			// The split is at the first '=' only, so values may contain '='. For example,
			// "zephyrBaseUrl=a=b" gives key "zephyrBaseUrl" and value "a=b".
			if(equalsPos>=0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos+1);
			} else {
				// A bare key gets a null value and is ignored below. Unknown keys, including the
				// {token} placeholders, are skipped, and an empty zephyrBaseUrl keeps the default.
				key = pair;
				value = null;
			}

			// Something recognizable?
			if(PROP_ZEPHYR_BASE_URL.equals(key) && !StringUtils.isEmpty(value))
				this.zephyrBaseUrl = value;
			else if(PROP_ZEPHYR_USERNAME.equals(key) && !StringUtils.isEmpty(value))
				this.zephyrUsername = value;
		}


		return;
	}

	/**
	 * Gets a representation of this {@code ZephyrCloudUrl} that can be persisted.
	 * Secret properties are just replaced with {param-name} substitution tokens.
	 * Use {@code toSecureProperties(Map<String, String>)} if you want to put the secret properties into
	 * a secure store.
	 * 
	 * @return
	 */
	@Override
	public String toPublicString() {

		// Get the core/base public string.
		String
			urlString = super.toPublicString();

		// Create something we can append to.
		StringBuilder
			urlBuilder = new StringBuilder(urlString);

		// Add JIRA API token placeholder (but not the token).
		if(!StringUtils.isEmpty(this.jiraApiToken)) {
			// Not the first option?
			if(urlBuilder.length()>URL_PREFIX.length())
				urlBuilder.append(';');
			// A ';' is added only when the builder holds more than the prefix, so the first option
			// directly follows it.
			urlBuilder.append(PROP_JIRA_API_TOKEN).append("={jiraApiToken}");
		}

		// User specified zephyrBaseUrl?
		if(!StringUtils.isEmpty(this.zephyrBaseUrl) && !DEFAULT_ZEPHYR_BASE_URL.equals(this.zephyrBaseUrl)) {
			// Not the first option?
			if(urlBuilder.length()>URL_PREFIX.length())
				urlBuilder.append(';');
			// The default base URL is never written; on reading it back, fromPublicString restores
			// the default.
			urlBuilder.append(PROP_ZEPHYR_BASE_URL).append('=').append(this.zephyrBaseUrl);
		}

		// User specified zephyrUsername?
		if(!StringUtils.isEmpty(this.zephyrUsername)) {
			// Not the first option?
			if(urlBuilder.length()>URL_PREFIX.length())
				urlBuilder.append(';');
			// Values are written unescaped, so they must not contain ';', which the parser treats
			// as a separator.
			urlBuilder.append(PROP_ZEPHYR_USERNAME).append('=').append(this.zephyrUsername);
		}

		// Add zephyrAccessKey placeholder.
		if(!StringUtils.isEmpty(this.zephyrAccessKey)) {
			// Not the first option?
			if(urlBuilder.length()>URL_PREFIX.length())
				urlBuilder.append(';');
			// The placeholder appears only when the key is set; the real value has to come from
			// the secure properties.
			urlBuilder.append(PROP_ZEPHYR_ACCESS_KEY).append("={zephyrAccessKey}");
		}

		// Add zephyrSecretKey placeholder.
		if(!StringUtils.isEmpty(this.zephyrSecretKey)) {
			// Not the first option?
			if(urlBuilder.length()>URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append(PROP_ZEPHYR_SECRET_KEY).append("={zephyrSecretKey}");
		}

		// Produce final string.
		return urlBuilder.toString();
	}
	
	/**
	 * Gets the jiraApiToken.
	 * 
	 * @return
	 */
	public String getJiraApiToken() { return jiraApiToken; }
	
	/**
	 * Sets the jiraApiToken.
	 * 
	 * @param jiraApiToken
	 */
	public void setJiraApiToken(
		String					jiraApiToken
		) { this.jiraApiToken = jiraApiToken; }
	
	/**
	 * Gets the zephyrBaseUrl.
	 * 
	 * @return
	 */
	public String getZephyrBaseUrl() { return zephyrBaseUrl; }
	
	/**
	 * Sets the zephyrBaseUrl.
	 * 
	 * @param zephyrBaseUrl
	 */
	public void setZephyrBaseUrl(
		String					zephyrBaseUrl
		) { this.zephyrBaseUrl = zephyrBaseUrl; }

	/**
	 * Gets the zephyrAccessKey.
	 * 
	 * @return
	 */
	public String getZephyrAccessKey() { return zephyrAccessKey; }
	
	/**
	 * Sets the zephyrAccessKey.
	 * 
	 * @param zephyrAccessKey
	 */
	public void setZephyrAccessKey(
		String					zephyrAccessKey
		) { this.zephyrAccessKey = zephyrAccessKey; }
	
	/**
	 * Gets the zephyrSecretKey.
	 * 
	 * @return
	 */
	public String getZephyrSecretKey() { return zephyrSecretKey; }
	
	/**
	 * Sets the zephyrSecretKey.
	 * 
	 * @param zephyrSecretKey
	 */
	public void setZephyrSecretKey(
		String					zephyrSecretKey
		) { this.zephyrSecretKey = zephyrSecretKey; }

	/**
	 * Gets the zephyrUsername.
	 * 
	 * @return
	 */
	public String getZephyrUsername() { return zephyrUsername; }

	/**
	 * Sets the zephyrUsername.
	 * 
	 * @param zephyrUsername
	 */
	public void setZephyrUsername(String zephyrUsername) {
		this.zephyrUsername = zephyrUsername;
	}
}
