/*
 * Plain holder for one browser cookie's domain, path, name, value, expiry and secure flag, with
 * setters and portable serialization. toPortable and fromPortable use the same field numbers 1 to
 * 6 and the same names, all as attributes, so the two must be changed together to keep a round
 * trip intact.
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
     * When LoginResultImpl builds the cookie from a Selenium cookie, this holds Date.getTime()
     * milliseconds, or 0 for a cookie with no expiry.
     */
    private long expiryUtc;

    private boolean secure;

    
    
    /**
     * Fields stay null, 0 or false until the setters or fromPortable fill them.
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

	
	
	/**
	 * Overwrites every field from the serializer and returns this same instance. The secure flag
	 * uses Boolean.FALSE as its default, matching toPortable.
	 */
	@Override
    public Object fromPortable(IPortableSerializer serializer) {
        this.domain = serializer.getString(1, "domain", IPortable.FieldPlacement.AsAttribute, null);
        this.path = serializer.getString(2, "path", IPortable.FieldPlacement.AsAttribute, null);
        this.name = serializer.getString(3, "name", IPortable.FieldPlacement.AsAttribute, null);
        this.value = serializer.getString(4, "value", IPortable.FieldPlacement.AsAttribute, null);
        this.expiryUtc = serializer.getLong(5, "expiryUtc", IPortable.FieldPlacement.AsAttribute, null);
        this.secure = serializer.getBoolean(6, "secure", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        return this;
    }

    /**
     * The numbers and names here must match fromPortable, or values land in the wrong field when
     * read back.
     */
    @Override
    public void toPortable(IPortableSerializer serializer) {
    	serializer.put(this.domain, 1, "domain", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.path, 2, "path", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.name, 3, "name", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.value, 4, "value", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.expiryUtc, 5, "expiryUtc", IPortable.FieldPlacement.AsAttribute, null);
    	serializer.put(this.secure, 6, "secure", IPortable.FieldPlacement.AsAttribute,Boolean.FALSE);
    }

	@Override
	public String toString() {
		return "CookieImpl [domain=" + domain + ", path=" + path + ", name=" + name + ", value=" + value
				+ ", expiryUtc=" + expiryUtc + ", secure=" + secure + "]";
	}
    
    
    
}
