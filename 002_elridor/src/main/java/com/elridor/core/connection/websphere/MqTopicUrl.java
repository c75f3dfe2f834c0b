/*
 * Reads and writes MQ topic connection URLs of the form "wmq:topic:key=value;...". It adds a topic
 * name to the host, port, queue manager, channel, user and password fields inherited from MqUrl. A
 * URL can be loaded from a public string plus secure properties, or from a property map, and can
 * be written back out both ways.
 */
package com.elridor.core.connection.websphere;

import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

public class MqTopicUrl extends MqUrl {
	public static final String URL_PREFIX = "wmq:topic:";
	private String topic;
	public MqTopicUrl() {
	}
	/**
	 * Secure properties are applied after the public string is parsed. A null or empty input skips
	 * its step.
	 */
	public MqTopicUrl(String publicString, Map<String, String> securePropertiesMap) {
		if(!StringSupport.isNullOrEmpty(publicString)) {
			fromPublicString(publicString);
		}
		if(!CollectionSupport.isNullOrEmpty(securePropertiesMap)) {
			fromSecureProperties(securePropertiesMap);
		}
	}
	public MqTopicUrl(Map<String, String> propertiesMap) {
		fromPropertyMap(propertiesMap);
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	@Override
	public void fromPublicString(String urlString) {
		if(!testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		urlString = urlString.substring(URL_PREFIX.length());
		hostName = null;
		port = 1414;
		queueManager = null;
		channel = null;
		topic = null;
		user = null;
		for(String pair : urlString.split(";")) {
			String key;
			String value;
			int equalsPos = pair.indexOf('=');
			if(equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos + 1);
			} else {
				key = pair;
				value = null;
			}
			if("hostName".equals(key) && !StringSupport.isNullOrEmpty(value)) {
				hostName = value;
			}
			if("port".equals(key) && !StringSupport.isNullOrEmpty(value)) {
				port = Integer.parseInt(value);
			}
			if("queueManager".equals(key) && !StringSupport.isNullOrEmpty(value)) {
				queueManager = value;
			}
			if("channel".equals(key) && !StringSupport.isNullOrEmpty(value)) {
				channel = value;
			}
			if("topic".equals(key) && !StringSupport.isNullOrEmpty(value)) {
				topic = value;
			}
			if("user".equals(key) && !StringSupport.isNullOrEmpty(value)) {
				user = value;
			}
		}
	}
	@Override
	public String toPublicString() {
		// A ';' goes in only once something follows the prefix. Port is written whenever it is
		// positive, so the default 1414 always appears. The example above formats back to
		// "wmq:topic:hostName=h;port=1415;topic=T".
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		if(!StringSupport.isNullOrEmpty(hostName)) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append("hostName=").append(hostName);
		}
		if(port > 0) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append("port=").append(port);
		}
		if(!StringSupport.isNullOrEmpty(queueManager)) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append("queueManager=").append(queueManager);
		}
		if(!StringSupport.isNullOrEmpty(channel)) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append("channel=").append(channel);
		}
		if(!StringSupport.isNullOrEmpty(topic)) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append("topic=").append(topic);
		}
		if(!StringSupport.isNullOrEmpty(user)) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			urlBuilder.append("user=").append(user);
		}
		if(!StringSupport.isNullOrEmpty(password)) {
			if(urlBuilder.length() > URL_PREFIX.length())
				urlBuilder.append(';');
			// Only a placeholder is written; the password value itself never enters the public
			// string.
			urlBuilder.append("password={password}");
		}
		return urlBuilder.toString();
	}
	public static boolean testUrlString(String urlString) {
		if(urlString != null && urlString.startsWith(URL_PREFIX))
			return true;
		return false;
	}
	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		super.toPropertyMap(propertyMap);
		// A null topic leaves the key out of the map instead of mapping it to null.
		if(topic != null) {
			propertyMap.put(IConnectionUrlImplementation.StandardProperties.topic.name(), topic);
		}
	}
	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		super.fromPropertyMap(propertyMap);
		// The topic is replaced only when the key is present, so an absent key keeps the current
		// value.
		if(propertyMap.containsKey(IConnectionUrlImplementation.StandardProperties.topic.name())) {
			topic = propertyMap.get(IConnectionUrlImplementation.StandardProperties.topic.name());
		}
	}
}
