/*
 * Shared constants for the Zephyr integration: plan feature names, a test association type, and
 * the length limit and fallback text for execution comments.
 */
package com.elridor.integration.zephyr;

public class ZephyrConstants {

	// Feature names.
	public static final String
		ZEPHYR_CLOUD_PLAN_FEATURE_NAME = "ZEPHYR.CLOUD",
		ZEPHYR_SERVER_PLAN_FEATURE_NAME = "ZEPHYR.SERVER";

	// Test Association Types.
	public static final String
		ZEPHYR_TEST_ASSOCIATION = "ZEPHYR.TEST";

	/**
	 * Upper limit for an execution comment; the suffix length below equals the 14 characters of
	 * "...(truncated)".
	 */
	public static final int ZEPHYR_CLOUD_EXECUTION_COMMENT_MAX_LIMIT = 750;
	public static final String ZEPHYR_CLOUD_EXECUTION_COMMENT_TRUNCATED_SUFFIX_MESSAGE = "...(truncated)";
	// Length of the truncated suffix message.
	public static final int ZEPHYR_CLOUD_EXECUTION_COMMENT_TRUNCATED_SUFFIX_MESSAGE_LENGTH = 14;
	public static final String ZEPHYR_EXECUTION_COMMENT_DEFAULT_FAILURE_MESSAGE =
		"Failure message not available for Test Case";
}
