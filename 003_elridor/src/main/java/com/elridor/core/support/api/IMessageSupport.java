package com.elridor.core.support.api;

/**
 * Message lookup for test APIs: the message is found under the test API class plus a suffix,
 * falling back to the default message, with {n} replaced by the positional values.
 */
public interface IMessageSupport {

	String format(String defaultMessage, String i18nSuffix, Object testApi, Object... positionalValue);

	/**
	 * A non-empty override message is used in place of the looked-up one.
	 */
	String format(String overrideMessage, String defaultMessage, String i18nSuffix, Object testApi, Object... positionalValue);
}
