/*
 * Catalogues connection failures, each pairing an error code with a user message and remedial
 * text, where brace-wrapped placeholders are filled in later by ConnectionException.
 */
package com.elridor.core.connection.api;

public enum ConnectionErrorCode
{
	/**
	 * The placeholder is built from the ConnectionErrorProperty constant's name, so renaming that
	 * constant changes the token looked for at substitution time.
	 */
	ORACLE_DRIVER_NOT_FOUND("ECNORA0001", "Unable to load the Oracle driver.  Please add it to your project's \"lib\" folder.", "<a href='{" + ConnectionErrorProperty.PROVAR_DOCUMENTATION_BASEURL.name() + "}/database-testing/install-oracle-driver'>Click here</a> to open a help page with detailed instructions."),
	;
	
	private String errorCode;
	private String message;
	private String remedialAction;
	private ConnectionErrorCode(String errorCode, String message, String remedialAction)
	{
		this.errorCode = errorCode;
		this.message = message;
		this.remedialAction = remedialAction;
	}
	public String getErrorCode()
	{
		return errorCode;
	}
	public String getMessage()
	{
		return this.message;
	}
	public String getRemedialAction()
	{
		return this.remedialAction;
	}
	
}
