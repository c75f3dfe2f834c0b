/*
 * Records the outcome of a login attempt: success flag, feedback text, session id and any cookies
 * collected. The three addCookie overloads all end in the ICookie version, turning Selenium
 * cookies or raw field values into CookieImpl along the way. getCookie and getCookieValue look
 * cookies up by scanning that list. fromPortable and toPortable carry all four fields through the
 * portable serializer, with the cookie list written as an element under id 10.
 */
package com.elridor.core.testapi.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ICookie;
import com.elridor.core.testapi.ILoginResult;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.Cookie;

/**
 * Class to store the result of a login attempt.
 */
public class LoginResultImpl implements ILoginResult {
		
	/** The login result. */
	private boolean successful;
	
	/** The feedback message. */
	private String feedback;
	
	/** The session Id. */
	private String sessionId;
	
	/** The cookies resulting from the login. */
	private List<ICookie> cookies;
	
	// ***************************************************************
	// * Constructors
	// ***************************************************************

	public LoginResultImpl() {
	}
	
	/**
	 * Cookies start absent; the first addCookie call creates the list.
	 */
	public LoginResultImpl(boolean successful, String feedback, String sessionId) {
		super();
		this.successful = successful;
		this.feedback = feedback;
		this.sessionId = sessionId;
	}
	
	// ***************************************************************
	// * Getters and setters
	// ***************************************************************

	@Override
	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * Protected, unlike the other setters, so only subclasses and this package can change the
	 * success flag after construction.
	 */
	protected void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	@Override
	public String getFeedback() {
		return feedback;
	}

	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void addCookie(ICookie cookie) {
		// The list is created lazily, so a result with no cookies keeps cookies null, which
		// getCookie treats as no match.
		if (cookies == null) {
			cookies = new ArrayList<ICookie>();
		}
		cookies.add(cookie);
	}

	public void addCookie(Cookie cookie) {
		// A Selenium cookie with no expiry is stored with expiryUtc 0; otherwise its Date is
		// converted to milliseconds since the epoch.
		this.addCookie(cookie.getDomain(), cookie.getPath(), cookie.getName(), cookie.getValue(), cookie.getExpiry() == null ? 0 : cookie.getExpiry().getTime(), cookie.isSecure());
	}
	
	public void addCookie(String domain, String path, String name, String value, long expiryUtc, boolean secure) {
		this.addCookie(new CookieImpl(domain, path, name, value, expiryUtc, secure));
	}

	@Override
	public ICookie getCookie(String name) {
		// Returns null when no cookie was ever added.
		if (cookies == null) {
			return null;
		}
		
		for (ICookie cookie : cookies) {
			// The first cookie whose name matches wins, so when names are duplicated the earliest
			// added is returned.
			if (StringSupport.equals(name, cookie.getName())) {
				return cookie;
			}
		}
		return null;
	}
	
	@Override
	public String getCookieValue(String name, String defaultValue) {
		ICookie cookie = this.getCookie(name);
		// defaultValue is used only when no cookie of that name exists; a found cookie whose value
		// is null still yields null.
		if (cookie == null) {
			return defaultValue;
		}
		return cookie.getValue();
	}
	
	@Override
	public String toString() {
		return "LoginResult [ successful=" + successful + ", feedback=" + feedback + ", sessionId=" + sessionId + ", cookies=" + cookies + "]";
	}

	// ***************************************************************
	// * Portable support 
	// ***************************************************************

	public Object fromPortable(IPortableSerializer serializer) {
		// A missing successful attribute reads as true.
		successful = serializer.getBoolean(1, "successful", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		feedback = serializer.getString(2, "feedback", IPortable.FieldPlacement.AsAttribute, null);
		sessionId = serializer.getString(3, "sessionId", IPortable.FieldPlacement.AsAttribute, null);
		// Replaces the whole list, discarding any cookies added before the read.
		cookies = serializer.getList(10, "cookies", IPortable.FieldPlacement.AsElement, null);

		return this;
	}
	
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(Boolean.valueOf(successful), 1, "successful", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		serializer.put(feedback, 2, "feedback", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(sessionId, 3, "sessionId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(cookies, 10, "cookies", IPortable.FieldPlacement.AsElement, null);
	}

}
