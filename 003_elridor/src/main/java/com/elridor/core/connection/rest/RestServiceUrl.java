/*
 * Converts a REST service connection description to and from a public string of the form
 * "restservice:key=value;key=value", with secret values held in a separate map. The two-argument
 * constructor parses the public string first and then applies the secret properties.
 * toPublicString writes back only the fields that are set, and it replaces each secret value with
 * a "{name}" placeholder so the string carries no credentials. Field storage and
 * fromSecureProperties come from AbstractWebServiceUrl, which this class fills and reads.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.WebServiceCertificateType;
import com.elridor.core.model.base.api.IConnectionUrlImplementation.StandardProperties;
import com.elridor.core.support.java.CollectionSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RestServiceUrl extends AbstractWebServiceUrl {
	
	/**
	 * Marker that every public string must start with; testUrlString checks for it,
	 * fromPublicString strips exactly its length, and toPublicString starts from it.
	 */
	public static final String URL_PREFIX = "restservice:";

	public RestServiceUrl() {}
	
	/**
	 * Either argument may be null or empty, and that step is then skipped. Secret properties are
	 * applied after the public string, so any field set by both ends with the value assigned by
	 * fromSecureProperties.
	 */
	public RestServiceUrl(String publicString, Map<String, String> secretProperties) {
		if (!StringUtils.isEmpty(publicString)) {
			fromPublicString(publicString);
		}
		if (!CollectionSupport.isNullOrEmpty(secretProperties)) {
			fromSecureProperties(secretProperties);
		}
	}

	@Override
	public void fromPublicString(String urlString) {
		if (!RestServiceUrl.testUrlString(urlString)) {
			throw new Error("The supplied urlString is not a valid instance of this URL.");
		}
		
		urlString = urlString.substring(URL_PREFIX.length());
		user = null;
		String key, value;
		int equalsPos;
		for (String pair : urlString.split(";")) {
			
			equalsPos = pair.indexOf('=');
			
			// A pair with no '=' gets a null value, which the checks below treat as empty, so the
			// pair is ignored.
			if (equalsPos >= 0) {
				key = pair.substring(0, equalsPos);
				value = pair.substring(equalsPos+1);
			} else {
				key = pair;
				value = null;
			}			
			
			if (StandardProperties.authenticationType.name().equals(key)) { 
				if (!StringUtils.isEmpty(value)) {
					// Enum valueOf throws IllegalArgumentException for any text that is not the
					// exact name of an AuthenticationType constant.
					this.authenticationType = AuthenticationType.valueOf(value);
				}
			}			
			if (StandardProperties.user.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.user = value;
				}
			}
			if (StandardProperties.url.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.url = value;
				}
			}
			if (StandardProperties.password.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.password = value;
				}
			}
			if (StandardProperties.clientId.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.clientId = value;
				}
			}
			if (StandardProperties.clientSecret.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.clientSecret = value;
				}
			}
			if (StandardProperties.authorizeUrl.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.authorizeUrl = value;
				}
			}
			if (StandardProperties.apiKey.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.apiKey = value;
				}
			}
			if (StandardProperties.accessKey.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.accessKey = value;
				}
			}
			if (StandardProperties.secretKey.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.secretKey = value;
				}
			}
			if (StandardProperties.awsRegion.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.awsRegion = value;
				}
			}
			if (StandardProperties.serviceName.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.serviceName = value;
				}
			}
			
			if (StandardProperties.scope.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.scope = value;
				}
			}			
			if (StandardProperties.certLocation.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.certLocation = value;
				}
			}
			if (StandardProperties.passphrase.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					this.passphrase = value;
				}
			}
			if (StandardProperties.certificateType.name().equals(key)) {
				if (!StringUtils.isEmpty(value)) {
					// As with authenticationType, a name that is not an exact
					// WebServiceCertificateType constant throws IllegalArgumentException.
					this.certificateType = WebServiceCertificateType.valueOf(value);
				}
			}
		}
	}

	@Override
	public String toPublicString() {
		StringBuilder urlBuilder = new StringBuilder(URL_PREFIX);
		
		if (!StringUtils.isEmpty(url)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("url=").append(url);
		}
		if (!StringUtils.isEmpty(user)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("user=").append(user);
		}
		if (!StringUtils.isEmpty(password)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.password.name()).append("={").append(StandardProperties.password.name()).append('}');
		}
		if (!StringUtils.isEmpty(clientId)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("clientId=").append(clientId);
		}
		if (!StringUtils.isEmpty(clientSecret)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.clientSecret.name()).append("={").append(StandardProperties.clientSecret.name()).append('}');
		}
		if (!StringUtils.isEmpty(authorizeUrl)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("authorizeUrl=").append(authorizeUrl);
		}
		if (!StringUtils.isEmpty(scope)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("scope=").append(scope);
		}
		if (!StringUtils.isEmpty(apiKey)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.apiKey.name()).append("={").append(StandardProperties.apiKey.name()).append('}');
		}
		if (!StringUtils.isEmpty(accessKey)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.accessKey.name()).append("={").append(StandardProperties.accessKey.name()).append('}');
		}
		if (!StringUtils.isEmpty(secretKey)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.secretKey.name()).append("={").append(StandardProperties.secretKey.name()).append('}');
		}
		if (!StringUtils.isEmpty(awsRegion)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("awsRegion=").append(awsRegion);
		}
		if (!StringUtils.isEmpty(serviceName)) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("serviceName=").append(serviceName);
		}
		if (authenticationType != null) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("authenticationType=").append(authenticationType.name());
		}
		// passphrase and certLocation are written only when a certificateType is set, so without a
		// type both are dropped from the public string.
		if (!StringUtils.isEmpty(passphrase) && certificateType != null) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.passphrase.name()).append("={").append(StandardProperties.passphrase.name()).append('}');
		}
		if (!StringUtils.isEmpty(certLocation) && certificateType != null) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append(StandardProperties.certLocation.name()).append("=").append(certLocation);
		}
		if (certificateType != null) {
			if (urlBuilder.length() > URL_PREFIX.length()) {urlBuilder.append(';');}
			urlBuilder.append("certificateType=").append(certificateType.name());
		}
		
		return urlBuilder.toString();
	}

	/**
	 * A null argument throws NullPointerException from startsWith, so callers must check for null
	 * first, as the constructor does.
	 */
	static public boolean testUrlString(String urlString) {
		return urlString.startsWith(URL_PREFIX);
	}

}
