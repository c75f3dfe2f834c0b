/*
 * Holds one browser cookie's domain, path, name, value, expiry and secure flag as a mutable value
 * object. It is built either with the no-argument constructor plus setters or with the full
 * constructor. fromPortable and toPortable map each field to a numbered, named attribute so a
 * cookie can be written and read back through the portable serializer. The field ids 1 to 6 must
 * match between the two methods.
 */
package com.elridor.core.testapi.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ICookie;

public class CookieImpl implements ICookie {

	private String domain;

	private String path;

	private String name;

	private String value;

	/**
	 * Expiry as a long in whatever units the caller supplies; LoginResultImpl passes Selenium's
	 * expiry in milliseconds since the epoch, or 0 when the cookie has none.
	 */
	private long expiryUtc;

	private boolean secure;
	
	/**
	 * Leaves every field at its default so that fromPortable can fill them in.
	 */
	public CookieImpl() {
		super();
	}

	public CookieImpl(String domain, String path, String name, String value, long expiryUtc, boolean secure) {
		super();
		
		this.domain = domain;
		this.path = path;
		this.name = name;
		this.value = value;
		this.expiryUtc = expiryUtc;
		this.secure = secure;
	}
	
	// ***************************************************************
	// * Getters and setters
	// ***************************************************************

	@Override
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public long getExpiryUtc() {
		return expiryUtc;
	}

	public void setExpiryUtc(long expiryUtc) {
		this.expiryUtc = expiryUtc;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	// ***************************************************************
	// * Portable support 
	// ***************************************************************

	public Object fromPortable(IPortableSerializer serializer) {
		// Fields are read in the same id order that toPortable writes them.
		domain = serializer.getString(1, "domain", IPortable.FieldPlacement.AsAttribute, null);
		path = serializer.getString(2, "path", IPortable.FieldPlacement.AsAttribute, null);
		name = serializer.getString(3, "name", IPortable.FieldPlacement.AsAttribute, null);
		value = serializer.getString(4, "value", IPortable.FieldPlacement.AsAttribute, null);
		expiryUtc = serializer.getLong(5, "expiryUtc", IPortable.FieldPlacement.AsAttribute, null);
		// A missing secure attribute reads as false, which matches the default given when writing.
		secure = serializer.getBoolean(6, "secure", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
		
		// Returns this same instance, now filled in, rather than a new object.
		return this;
	}
	
	public void toPortable(IPortableSerializer serializer) {	
		serializer.put(domain, 1, "domain", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(path, 2, "path", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(name, 3, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(value, 4, "value", IPortable.FieldPlacement.AsAttribute, null);
		// The primitive expiry and secure values are boxed before being passed to put.
		serializer.put(Long.valueOf(expiryUtc), 5, "expiryUtc", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(Boolean.valueOf(secure), 6, "secure", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
	}

	@Override
	public String toString() {
		return "CookieImpl [domain=" + domain + ", path=" + path + ", name=" + name + ", value=" + value
				+ ", expiryUtc=" + expiryUtc + ", secure=" + secure + "]";
	}

}
