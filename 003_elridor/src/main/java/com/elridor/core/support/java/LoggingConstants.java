package com.elridor.core.support.java;

/**
 * Message resource keys used for internationalisation (i18n) support in logging.
 */
public enum LoggingConstants {

	/** Connection : userAuthentication */
	TEST_DEF_SF_CONN_ERROR_USERAUTHENTICATION("test.def.sf.conn.error.userAuthentication"),
	/** Connection : userAuthentication error Code */
	TEST_DEF_SF_CONN_ERROR_USERAUTHENTICATION_CODE("test.def.sf.conn.error.userAuthentication.code"),

	/** Log Message Property Missing error Code */
	LOG_DEF_ERROR_PROPERTYMISSING_CODE("log.def.error.propertyMissing.code"),
	/** Log Message Property load error */
	LOG_DEF_ERROR_PROPERTY_LOAD("log.def.error.propertyLoad"),
	/** Log Message Property format error */
	LOG_DEF_ERROR_PROPERTY_FORMAT("log.def.error.propertyFormat"),
	/** Log Message Format Exception */
	LOG_DEF_ERROR_FORMAT_EXCEPTION("log.def.error.formatException");
	
	/**
	 * Holds the message resource key that is used to look up the localised text.
	 */
	private String title;
  
	LoggingConstants(String title) {
        this.title = title;
    }
     
	/**
	 * Returns the resource key, not the message text.
	 */
	public String getTitle() {
		return title;
	}

}
