/*
 * Maps each Zephyr or Jira failure to a pseudo code, a message template and an optional remedial
 * action. ZephyrConnectionException reads the template through getMessage and replaces each {NAME}
 * placeholder with the value set for the ZephyrErrorProperty of the same constant name.
 * Placeholder names must therefore match that enum's constant names exactly. A placeholder with no
 * property set stays in the text as written. A null remedial action means no advice is offered.
 */
package com.elridor.integration.zephyr;

/**
 * Enumeration of error codes, with the message they produce.
 * 
 *
 */
public enum ZephyrErrorCode {
	
	// Error code.                         Error message.                                              Remedial action.
	GENERAL_CONFIGURATION_ERROR(           "EZPGEN0001", "Zephyr configuration error.  Cause: {CAUSE}", null),
	/**
	 * The code prefixes follow the groups: EZPGEN for general, EZPJIR for Jira and EZPZAP for
	 * Zephyr, with 9999 marking an unexpected exception.
	 */
	JIRA_PROJECT_NOT_FOUND(                "EZPJIR0001", "Project '{PROJECT_KEY}' was not found in JIRA.", "This is either because your JIRA Username is not found or because the Project Key is not found."),
	JIRA_UNKNOWN_HOST(                     "EZPJIR0002", "Unable to connect to JIRA.", "Please check your JIRA Endpoint is correct and your network is not down."),
	JIRA_FORBIDDEN(                        "EZPJIR0003", "Forbidden response returned by JIRA.", "Please check your JIRA API Token is correct."),
	/**
	 * If only REQUEST_URL is set on the exception, the URL is filled in while {HTTP_STATUS_LINE}
	 * and {CLIENT_FEEDBACK} stay as literal text in the message.
	 */
	JIRA_BAD_REQUEST(                      "EZPJIR0004", "Bad response while communicating with JIRA.  URL: {REQUEST_URL}, status line: {HTTP_STATUS_LINE}, feedback: {CLIENT_FEEDBACK}.", null),
	JIRA_EXCEPTION(                        "EZPJIR9999", "Unexpected exception while sending request to JIRA.  URL: {REQUEST_URL}, cause: {CAUSE}", null),
	JIRA_UNAUTHORISED(                     "EZPJIR0005", "Unauthorised response returned by JIRA.", "Please check that your JIRA Username and Password are correct."),
	ZAPI_UNAUTHORISED(                     "EZPZAP0001", "Unauthorised response returned by Zephyr.", "Please check that your Zephyr Username, Access Key and Secret Key are correct."),
	ZAPI_NOT_FOUND(                        "EZPZAP0002", "Not found response returned by Zephyr.", "Please check that your Zephyr Endpoint is correct."),
	ZAPI_UNKNOWN_HOST(                     "EZPZAP0003", "Unable to connect to Zephyr.", "Please check your Zephyr Endpoint is correct and your network is not down."),
	ZAPI_BAD_REQUEST(                      "EZPZAP0004",  "Bad response while communicating with Zephyr.  URL: {REQUEST_URL}, status line: {HTTP_STATUS_LINE}, feedback: {CLIENT_FEEDBACK}.", null),
	ZAPI_PROJECT_NOT_VALID(                "EZPZAP0005", "Your Project is found in JIRA but not in Zephyr.", "Please check that your Project is a valid Zephyr project and that you have supplied the Access Key and Secret Key for the right JIRA instance."),
	/**
	 * CLIENT_FEEDBACK is the only substitution here, so a thrower should set that property or the
	 * braces remain.
	 */
	ZAPI_FORBIDDEN(						   "EZPZAP0006", "Forbidden response returned by Zephyr - {CLIENT_FEEDBACK}", "Please check that your Zephyr Username, Access Key and Secret Key are correct."),
	ZAPI_EXCEPTION(                        "EZPZAP9999", "Unexpected exception while communicating with Zephyr.  URL: {REQUEST_URL}, cause: {CAUSE}.", null)

	;

	/**
	 * A short pseudo code kept apart from the message text and returned by getErrorCode.
	 */
	private String
		errorCode;
	private String
		message;
	private String
		remedialAction;

	/**
	 * Constructs a {@code ZephyrErrorCode}.
	 * 
	 * @param errorCode
	 * @param message
	 * @param remedialAction
	 */
	ZephyrErrorCode(
		String						errorCode,
		String						message,
		String						remedialAction
		) {

		// These fields are private and set only here, so each constant's code, message and
		// remedial action never change after the enum is initialised.
		this.errorCode = errorCode;
		this.message = message;
		this.remedialAction = remedialAction;

		return;
	}

	/*
	 * Gets the pseudo error code.
	 * 
	 * @return
	 */
	public String getErrorCode() { return this.errorCode; }

	/*
	 * Gets the error message.
	 * 
	 * @return
	 */
	public String getMessage() { return this.message; }

	/*
	 * Gets the remedial action.
	 * 
	 * @return 
	 */
	public String getRemedialAction() { return this.remedialAction; }
}
