package com.elridor.core.testapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Maps a data center name to its API base URL and display label.
 */
public enum SauceLabsDataCenter {

	/** US West 1 DataCenter */
	USWEST1 ("us-west-1", "https://api.us-west-1.saucelabs.com", "US West 1"),
	EUCENTRAL1 ("eu-central-1", "https://api.eu-central-1.saucelabs.com", "EU Central 1");

	/** DataCenter name  */
	private String name;

	/** DataCenter baseUrl */
	private String baseUrl;

	/** DataCenter label */
	private String label;

	/** Static map containing DataCenter names to DataCenter enums association */
	private static Map<String, SauceLabsDataCenter> stringToEnumMap;

	/***
	 * Constructor
	 * @param name Name
	 * @param url Base Url
	 * @param label Label
	 */
	SauceLabsDataCenter(String name, String url, String label) {
		this.name = name;
		this.baseUrl = url;
		this.label = label;
	}

	/*** 
	 * Getting DataCenter name.
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/*** 
	 * Getting DataCenter URL.
	 * @return
	 */
	public String getBaseUrl() {
		return this.baseUrl;
	}

	/*** 
	 * Getting DataCenter Label value.
	 * @return
	 */
	public String getLabel() {
		return this.label;
	}

	/*** 
	 * Getting DataCenter string using the dataCenterName.
	 * @param dataCenterName
	 * @return
	 */
	public static Optional<SauceLabsDataCenter> getEnumFromString(String dataCenterName) {
		// Exact, case-sensitive lookup by name; an unknown or null name gives an empty Optional.
		return Optional.ofNullable(stringToEnumMap.get(dataCenterName));
	}

	static {
		// Runs after all constants exist. A new constant must also be added here or
		// getEnumFromString will not find it.
		stringToEnumMap = new HashMap<>();
		stringToEnumMap.put(EUCENTRAL1.getName(), EUCENTRAL1);
		stringToEnumMap.put(USWEST1.getName(), USWEST1);
	}
}
