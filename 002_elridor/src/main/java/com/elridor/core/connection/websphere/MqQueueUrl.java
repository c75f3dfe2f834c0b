/*
 * Parses and rebuilds a queue-style MQ connection URL (the prefix followed by semicolon-separated
 * key=value pairs), and copies its settings to and from a property map. Each constructor picks one
 * input path: copying another MqUrl, a public string plus secret properties, or a property map.
 * Host, port, queue manager, channel, user and password are fields shared with the superclass, and
 * only the queue is held here. Text produced by toPublicString can be parsed again by
 * fromPublicString, with the password shown only as a placeholder.
 */
package com.elridor.core.connection.websphere;

import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

public class MqQueueUrl extends MqUrl implements IConnectionUrlImplementation {

	public static final String URL_PREFIX = "wmq:queue:";
	private String queue;
	
	public MqQueueUrl() {
	}
	
	/**
	 * Construct a MqQueueUrl object based on an existing MqQueueUrl object.
	 * Used to rebase a MqQueueUrl based on a MqUrl
	 * @param fromUrl
	 */
	public MqQueueUrl(MqUrl fromUrl) {
		super(fromUrl);

		// The queue is copied only when the source is itself a queue URL, so rebasing a plain
		// MqUrl leaves the queue null.
		if (fromUrl instanceof MqQueueUrl) {
			MqQueueUrl fromQueueUrl = (MqQueueUrl) fromUrl;
			this.queue = fromQueueUrl.getQueue();
		}
	}
	
	public MqQueueUrl(String publicString, Map<String, String> secretProperties) {
		// Either argument may be null or empty and is then skipped; the public string is read
		// first and the secret properties after it.
		if (StringSupport.isNullOrEmpty(publicString) == false) {
			this.fromPublicString(publicString);
		}
		if (CollectionSupport.isNullOrEmpty(secretProperties) == false) {
			this.fromSecureProperties(secretProperties);
		}
	}
	
	public MqQueueUrl(Map<String, String> propertiesMap) {
		this.fromPropertyMap(propertiesMap);
	} 

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}
	
	@Override
	public void fromPublicString(String urlString) {
		if (testUrlString(urlString) == false) {
			throw new java.lang.Error("The supplied urlString is not a valid instance of this URL.");
		}
		
		// Strips the prefix, so "wmq:queue:hostName=h;port=1415;queue=Q" leaves
		// "hostName=h;port=1415;queue=Q" to split.
		urlString = urlString.substring(URL_PREFIX.length());
		
		// Defaults
		this.hostName = null;
		// Resetting first means any key missing from the string clears a value set earlier, while
		// the port falls back to 1414.
		this.port = 1414;
		this.queueManager = null;
		this.channel = null;
		this.queue = null;
		this.user = null;
		
		String[] pairs = urlString.split(";");
		for (String pair : pairs) {
			String key;
			String value;
			
			// Splits at the first '=' only, so a value may itself contain '='. A pair without '='
			// gets a null value and is ignored, as are unknown keys and empty values, and for a
			// repeated key the last non-empty value wins.
			int equalsPos = pair.indexOf('=');
			if (equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos + 1);
			} else {
				key = pair;
				value = null;
			}
			if ("hostName".equals(key)) {
				if (StringSupport.isNullOrEmpty(value) == false) {
					this.hostName = value;
				}
			}
			if ("port".equals(key)) {
				if (StringSupport.isNullOrEmpty(value) == false) {
					// A non-numeric port makes parseInt throw NumberFormatException.
					this.port = Integer.parseInt(value);
				}
			}
			if ("queueManager".equals(key)) {
				if (StringSupport.isNullOrEmpty(value) == false) {
					this.queueManager = value;
				}
			}
			if ("channel".equals(key)) {
				if (StringSupport.isNullOrEmpty(value) == false) {
					this.channel = value;
				}
			}
			if ("queue".equals(key)) {
				if (StringSupport.isNullOrEmpty(value) == false) {
					this.queue = value;
				}
			}
			if ("user".equals(key)) {
				if (StringSupport.isNullOrEmpty(value) == false) {
					this.user = value;
				}
			}
		}
	}
	
	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		
		if (StringSupport.isNullOrEmpty(this.hostName) == false) {
			// A separator is added only once something already follows the prefix, so the output
			// never has a leading ';'.
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append("hostName=").append(this.hostName);
		}
		// The port is written whenever it is positive, so the default 1414 always appears in the
		// output.
		if (this.port > 0) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append("port=").append(this.port);
		}
		if (StringSupport.isNullOrEmpty(this.queueManager) == false) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append("queueManager=").append(this.queueManager);
		}
		if (StringSupport.isNullOrEmpty(this.channel) == false) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append("channel=").append(this.channel);
		}
		if (StringSupport.isNullOrEmpty(this.queue) == false) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append("queue=").append(this.queue);
		}
		if (StringSupport.isNullOrEmpty(this.user) == false) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			urlBuilder.append("user=").append(this.user);
		}
		if (StringSupport.isNullOrEmpty(this.password) == false) {
			if (urlBuilder.length() > URL_PREFIX.length()) {
				urlBuilder.append(';');
			}
			// The real password is never written; the literal placeholder only records that one is
			// set.
			urlBuilder.append("password={password}");
		}
		
		return urlBuilder.toString();
	}
	
	public static boolean testUrlString(String urlString) {
		// return true if there is a valid queue: URL in the string
		if (urlString != null && urlString.startsWith(URL_PREFIX) == true) {
			return true;
		}
		return false;
	}
	
	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		super.toPropertyMap(propertyMap);
	
		if (this.queue != null) {
			propertyMap.put(StandardProperties.queue.name(), this.queue);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		super.fromPropertyMap(propertyMap);
	
		// The queue is taken whenever the key is present, even if its mapped value is null.
		if (propertyMap.containsKey(StandardProperties.queue.name()) == true) {
			this.queue = propertyMap.get(StandardProperties.queue.name());
		}
	}
	
}
