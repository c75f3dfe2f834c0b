package com.elridor.core.testapi;

import com.elridor.core.serialization.api.IPortable;

/**
 * Interface supporting the results from sequences of login steps.
 */
public interface ILoginResult extends IPortable {

	/**
	 * Tag that identifies a login result in portable serialized form.
	 */
	public static final String PORTABLE_TAG = "loginResult";

	boolean isSuccessful();
	String getFeedback();
	String getSessionId();
	ICookie getCookie(String name);
	/**
	 * Looks a cookie's value up by both domain and name. Cookies that share a name across domains
	 * stay distinct.
	 */
	String getCookieValue(String cookieDomain, String cookieName);
}
