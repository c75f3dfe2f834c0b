/*
 * Enumerates HTTP request methods, each with a display label and a flag marking whether it carries
 * a request body.
 */
package com.elridor.core.connection;

public enum RestMethod {

	GET("GET (read/query)", false),
	POST("POST (create)", true),
	PUT("PUT (modify)", true),
	PATCH("PATCH (update)", true),
	DELETE("DELETE (remove)", false);

	private String description;
	/**
	 * True only for POST, PUT and PATCH.
	 */
	private boolean hasBody;

	private RestMethod(String description, boolean hasBody) {
		this.description = description;
		this.hasBody = hasBody;
	}

	public String getDescription() {
		return description;
	}

	public boolean hasBody() {
		return hasBody;
	}

}
