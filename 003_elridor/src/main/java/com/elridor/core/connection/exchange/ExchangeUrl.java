/*
 * Holds an Exchange connection's user, password, server type and host, and converts them to and
 * from a public string of the form "exchange:key=value;...", plain property maps and a secure map.
 * In the public string the password appears only as a marker; its value travels through the secure
 * map. An unset server type reads as ONLINE and is never written out.
 */
package com.elridor.core.connection.exchange;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.model.base.api.IConnectionUrlImplementation.StandardProperties;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExchangeUrl extends AbstractConnectionUrlImplementation {

	public static final String URL_PREFIX = "exchange:";

	public static enum ServerType{
		ONLINE, EWS, IMAP
	}

	/**
	 * Left null for ONLINE, so that serialising omits it; getServerType maps null to ONLINE.
	 */
	private ServerType serverType;
	private String user;
	private String password;
	private String hostName;

	public ExchangeUrl(){
		super();
	}

	/**
	 * Copies the raw serverType field rather than the getter, so a null type stays null and is
	 * still omitted when written.
	 */
	public ExchangeUrl(final ExchangeUrl fromUrl){
		super();
		this.user = fromUrl.getUser();
		this.password = fromUrl.getPassword();
		this.hostName = fromUrl.getHostName();
		this.serverType = fromUrl.serverType;
	}

	/**
	 * The public string is applied first and the secret map second, so the password comes from the
	 * secret map; null or empty inputs are skipped.
	 */
	public ExchangeUrl(final String publicString, final Map<String, String> secretProperties) {
		super();
		if (!StringUtils.isEmpty(publicString)) {
			this.fromPublicString(publicString);
		}
		if (!CollectionSupport.isNullOrEmpty(secretProperties)) {
			this.fromSecureProperties(secretProperties);
		}
	}

	@Override
	public void toSecureProperties(final Map<String, String> securePropertiesMap) {
		if (!StringUtils.isEmpty(this.password)) {
			securePropertiesMap.put(StandardProperties.password.name(), this.password);
		} else {
			securePropertiesMap.remove(StandardProperties.password.name());
		}
	}

	@Override
	public void fromSecureProperties(final Map<String, String> securePropertiesMap) {
		this.password = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.password.name()));
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(final String value) {
		// The old value is passed before the assignment inside the argument runs, so the event
		// receives the old and the new value; an empty string is stored as null.
		this.firePropertyChange(StandardProperties.user.name(), this.user, this.user = StringSupport.nullIfEmpty(value));
	}

	public ServerType getServerType() {
		return serverType == null ? ServerType.ONLINE : serverType;
	}

	public void setServerType(final ServerType serverType) {
		final ServerType previousServerType = this.serverType;
		this.serverType = serverType;
		firePropertyChange(StandardProperties.serverType.name(), previousServerType, serverType);
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(final String value) {
		this.firePropertyChange(StandardProperties.password.name(), this.password, this.password = StringSupport.nullIfEmpty(value));
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(final String value) {
		final String previousHostName = this.hostName;
		this.hostName = value;
		firePropertyChange(StandardProperties.hostName.name(), previousHostName, value);
	}

	@Override
	public void toPropertyMap(final Map<String, String> propertyMap) {
		if (this.user != null) {
			propertyMap.put(StandardProperties.user.name(), this.user);
		}
		if (this.password != null) {
			propertyMap.put(StandardProperties.password.name(), this.password);
		}
		if(serverType != null && serverType != ServerType.ONLINE) {
			propertyMap.put(StandardProperties.serverType.name(), this.serverType.name());
		}
		if(hostName != null) {
			propertyMap.put(StandardProperties.hostName.name(), this.hostName);
		}

	}

	@Override
	public void fromPropertyMap(final Map<String, String> propertyMap) {
		if (propertyMap.containsKey(StandardProperties.user.name())) {
			this.user = propertyMap.get(StandardProperties.user.name());
		}
		if (propertyMap.containsKey(StandardProperties.password.name())) {
			this.password = propertyMap.get(StandardProperties.password.name());
		}
		if (propertyMap.containsKey(StandardProperties.serverType.name())) {
			this.serverType = ServerType.valueOf(propertyMap.get(StandardProperties.serverType.name()));
		}
		if (propertyMap.containsKey(StandardProperties.hostName.name())) {
			this.hostName = propertyMap.get(StandardProperties.hostName.name());
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		if (!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		urlString = urlString.substring(URL_PREFIX.length());
		// User, server type and host name are reset here, so none keeps an earlier value when the
		// string omits it.
		this.user = null;
		this.serverType = null;
		this.hostName = null;
		for(String pair : urlString.split(";")) {
			// Splitting at the first '=' lets values contain '='; a pair without '=' gets a null
			// value and is ignored.
			final int equalsPos = pair.indexOf('=');
			String key;
			String value;
			if (equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos + 1);
			} else {
				key = pair;
				value = null;
			}
			if (StandardProperties.serverType.name().equals(key) && !StringUtils.isEmpty(value)) {
				// "LOCAL" is accepted as another name for EWS; any other unknown name makes
				// valueOf throw.
				if ("LOCAL".equals(value)) {
					this.serverType = ServerType.EWS;
				} else {
					this.serverType = ServerType.valueOf(value);
				}
			}
			if (StandardProperties.user.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.user = value;
			}
			if (StandardProperties.hostName.name().equals(key) && !StringUtils.isEmpty(value)) {
				this.hostName = value;
			}
		}
	}

	@Override
	public String toPublicString() {
		final StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		if (!StringUtils.isEmpty(this.user)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(StandardProperties.user.name()).append('=').append(this.user);
		}
		if (!StringUtils.isEmpty(this.password)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(StandardProperties.password.name()).append('=').append("{password}");
		}
		if(this.serverType != null && this.serverType != ServerType.ONLINE) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(StandardProperties.serverType.name()).append('=').append(this.serverType.name());
		}
		if(!StringUtils.isEmpty(this.hostName)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append(StandardProperties.hostName.name()).append('=').append(this.hostName);
		}
		return urlBuilder.toString();
	}

	/**
	 * Checks the prefix only; a null argument throws NullPointerException.
	 */
	public static boolean testUrlString(final String urlString) {
		return urlString.startsWith(URL_PREFIX);
	}

}
