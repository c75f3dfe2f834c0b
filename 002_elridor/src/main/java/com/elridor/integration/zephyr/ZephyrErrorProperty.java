package com.elridor.integration.zephyr;

/**
 * This enumeration specifies the keys to use for the substitution properties of a
 * {@code ZephyrErrorCode} message, for example:
 *
 * <code>
 * 	throw new ZephyrConnectionException(
 * 		ZephyrErrorCode.GENERAL_CONFIGURATION_ERROR).property(
 * 		ZephyrErrorProperty.CAUSE, "simulating a general error.");
 * </code>
 * 
 *
 */
public enum ZephyrErrorProperty {

	/**
	 * Names must match message placeholders exactly, because getMessage substitutes name() inside
	 * braces.
	 */
	CAUSE,
	CONTEXT,
	CLIENT_FEEDBACK,
	CONNECTION_NAME,
	HTTP_STATUS_LINE,
	PROJECT_KEY,
	REQUEST_URL;
}
