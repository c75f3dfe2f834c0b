/*
 * Carries the outcome of a login: a success flag, feedback text, a session id and the cookies that
 * came back. Every addCookie overload ends in addCookie(ICookie), which creates the list on first
 * use. getCookie scans that list by name, and getCookieValue builds on it with a fallback value.
 * Serialization writes the three scalars as attributes 1 to 3 and the cookie list as element 10.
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

public class LoginResultImpl implements ILoginResult {

	private boolean successful;
	private String feedback;
	private String sessionId;
	/**
	 * Null until the first addCookie call, and getCookie treats null as having no cookies.
	 */
	private List<ICookie> cookies;
	
	
	
	public LoginResultImpl() {
		super();
	}

	public LoginResultImpl(boolean successful, String feedback, String sessionId) {
		this.successful = successful;
		this.feedback = feedback;
		this.sessionId = sessionId;
	}

	@Override
	public boolean isSuccessful() {
		return successful;
	}
	
	/**
	 * Unlike the other setters, this one is protected, so only this package and subclasses can
	 * change the success flag after construction.
	 */
	protected void setSuccessful(boolean value) {
		this.successful = value;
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

	/**
	 * Duplicate names are kept, and getCookie returns whichever was added first.
	 */
	public void addCookie(ICookie cookie) {
		if (cookies == null) {
			cookies = new ArrayList<ICookie>();
		}
		cookies.add(cookie);
	}
	
	/**
	 * A Selenium cookie with no expiry is stored with expiryUtc 0; otherwise expiryUtc is the
	 * expiry Date's getTime() in milliseconds.
	 */
	public void addCookie(Cookie cookie) {
        addCookie(cookie.getDomain(), cookie.getPath(), cookie.getName(), cookie.getValue(), cookie.getExpiry() == null ? 0 : cookie.getExpiry().getTime(), cookie.isSecure());
	}

    public void addCookie(String domain, String path, String name, String value, long expiryUtc, boolean secure) {
        addCookie(new CookieImpl(domain, path, name, value, expiryUtc, secure));
    }
	
	/**
	 * Scans in insertion order and returns the first cookie whose name matches through
	 * StringSupport.equals, or null when the list is missing or has no match.
	 */
	@Override
	public ICookie getCookie(String name) {
		if (cookies == null) {
			return null;
		}
		for (ICookie c : cookies) {
			if (StringSupport.equals(name, c.getName())) {
				return c;
			}
		}
		return null;
	}

	@Override
	public String getCookieValue(String name, String defaultValue) {
		ICookie c = getCookie(name);
		return c == null ? defaultValue : c.getValue();
	}
	
	

	@Override
	public String toString() {
		return "LoginResult [ successful=" + successful + ", feedback=" + feedback + ", sessionId=" + sessionId
				+ ", cookies=" + cookies + "]";
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		
		// Boolean.TRUE is passed as the default here and in toPortable. The no-arg constructor, by
		// contrast, leaves successful false.
		this.successful = serializer.getBoolean(1, "successful", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
		this.feedback = serializer.getString(2, "feedback", IPortable.FieldPlacement.AsAttribute, null);
		this.sessionId = serializer.getString(3, "sessionId", IPortable.FieldPlacement.AsAttribute, null);
		// Replaces any cookies already added, and the list may come back null.
		this.cookies = serializer.getList(10, "cookies", IPortable.FieldPlacement.AsElement, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {

    	serializer.put(this.successful, 1, "successful", IPortable.FieldPlacement.AsAttribute, Boolean.TRUE);
    	serializer.put(this.feedback, 2, "feedback", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.sessionId, 3, "sessionId", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.cookies, 10, "cookies", IPortable.FieldPlacement.AsElement, null);
		
	}
	
	
}
