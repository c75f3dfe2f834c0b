/*
 * Holds the fields shared by the MQ queue and topic URLs and moves them between the object, the
 * plain property map and the secure property map. When writing, the password goes only to the
 * secure map. When reading, fromPropertyMap also accepts a password from the plain map. Subclasses
 * use the protected fields directly. The copy constructor copies all six fields through the
 * getters.
 */
package com.elridor.core.connection.websphere;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;

import java.util.Map;

/**
 * Common part of the WebSphere MQ queue and topic URLs: the queue manager's address and the
 * credentials. The password is a secure property only.
 */
public abstract class MqUrl extends AbstractConnectionUrlImplementation {

	protected String hostName;
	/**
	 * Default port, kept unless a property map supplies one.
	 */
	protected int port = 1414;
	protected String queueManager;
	protected String channel;
	protected String user;
	protected String password;

	public MqUrl() {
	}

	/**
	 * fromUrl must not be null.
	 */
	public MqUrl(MqUrl fromUrl) {
		this.hostName = fromUrl.getHostName();
		this.port = fromUrl.getPort();
		this.queueManager = fromUrl.getQueueManager();
		this.channel = fromUrl.getChannel();
		this.user = fromUrl.getUser();
		this.password = fromUrl.getPassword();
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}

	public String getQueueManager() {
		return queueManager;
	}

	public String getChannel() {
		return channel;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// A null or empty password removes the key, so an older value does not stay in the map.
		if (password != null && !password.isEmpty()) {
			securePropertiesMap.put(StandardProperties.password.name(), password);
		} else {
			securePropertiesMap.remove(StandardProperties.password.name());
		}
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		// Unlike fromPropertyMap, this always overwrites the field, and sets it to null when the
		// key is absent.
		this.password = securePropertiesMap.get(StandardProperties.password.name());
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		if (hostName != null) {
			propertyMap.put(StandardProperties.hostName.name(), hostName);
		}
		// A port of zero or less is left out of the map.
		if (port > 0) {
			propertyMap.put(StandardProperties.port.name(), Integer.toString(port));
		}
		if (queueManager != null) {
			propertyMap.put(StandardProperties.queueManager.name(), queueManager);
		}
		if (channel != null) {
			propertyMap.put(StandardProperties.channel.name(), channel);
		}
		if (user != null) {
			propertyMap.put(StandardProperties.user.name(), user);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Each field changes only when its key is present; the other fields keep their values.
		if (propertyMap.containsKey(StandardProperties.hostName.name())) {
			hostName = propertyMap.get(StandardProperties.hostName.name());
		}
		if (propertyMap.containsKey(StandardProperties.port.name())) {
			// A non-numeric value such as "abc", or a null value, throws NumberFormatException and
			// leaves the remaining keys unread.
			port = Integer.parseInt(propertyMap.get(StandardProperties.port.name()));
		}
		if (propertyMap.containsKey(StandardProperties.queueManager.name())) {
			queueManager = propertyMap.get(StandardProperties.queueManager.name());
		}
		if (propertyMap.containsKey(StandardProperties.channel.name())) {
			channel = propertyMap.get(StandardProperties.channel.name());
		}
		if (propertyMap.containsKey(StandardProperties.user.name())) {
			user = propertyMap.get(StandardProperties.user.name());
		}
		if (propertyMap.containsKey(StandardProperties.password.name())) {
			password = propertyMap.get(StandardProperties.password.name());
		}
	}
}
