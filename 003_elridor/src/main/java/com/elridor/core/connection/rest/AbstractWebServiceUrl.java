/*
 * Holds the connection settings for a web service endpoint: URL, authentication type, certificate
 * type, and the credentials for each authentication style. Each setter stores its value through
 * the inherited firePropertyChange, so listeners see the old and new values. toPropertyMap and
 * fromPropertyMap move every field except wsdlLocation to and from a string map.
 * toSecureProperties and fromSecureProperties handle only the six secret fields: password,
 * clientSecret, apiKey, accessKey, secretKey and passphrase. The copy constructor duplicates an
 * existing instance field by field.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.connection.AbstractConnectionUrlImplementation;
import com.elridor.core.connection.WebServiceCertificateType;
import com.elridor.core.model.base.api.IConnectionUrlImplementation.StandardProperties;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractWebServiceUrl extends AbstractConnectionUrlImplementation {
	/**
	 * fromPropertyMap rebuilds this value from its constant name, so renaming a constant breaks
	 * maps saved with the old name.
	 */
	public enum AuthenticationType {
		NO_AUTHENTICATION, BASIC_AUTHENTICATION, OAUTH_PASSWORD, API_KEY, OAUTH_CLIENT_CREDENTIALS, AWSAUTHENTICATION
	}

	/**
	 * The String setters turn an empty string into null, so a field set through them is never "".
	 * fromPropertyMap assigns map values directly, so a stored "" stays "".
	 */
	protected String url;
	protected AuthenticationType authenticationType;
	protected WebServiceCertificateType certificateType;
	protected String user;
	protected String password;

	protected String clientId;
	protected String clientSecret;
	protected String authorizeUrl;

	protected String apiKey;
	protected String accessKey;
	protected String secretKey;
	protected String awsRegion;
	protected String serviceName;
	protected String scope;
	protected String wsdlLocation;
	protected String certLocation;
	protected String passphrase;

	/**
	 * All fields start null. The two enum getters still report NO_AUTHENTICATION and NONE.
	 */
	public AbstractWebServiceUrl() {
	}

	/**
	 * Copies credentials, endpoints, authenticationType, certificateType and wsdlLocation.
	 */
	public AbstractWebServiceUrl(AbstractWebServiceUrl fromUrl) {
		// Every field is copied, including wsdlLocation and the secrets. No property-change events
		// are fired, because fields are assigned directly.
		this.user = fromUrl.getUser();
		this.password = fromUrl.getPassword();
		this.url = fromUrl.getUrl();
		// The raw fields are read here, not the getters, so a null type stays null in the copy
		// instead of turning into the getter's default.
		this.authenticationType = fromUrl.authenticationType;
		this.certificateType = fromUrl.certificateType;
		this.wsdlLocation = fromUrl.getWsdlLocation();

		this.clientId = fromUrl.getClientId();
		this.clientSecret = fromUrl.getClientSecret();
		this.authorizeUrl = fromUrl.getAuthorizeUrl();
		
		this.apiKey = fromUrl.getApiKey();
		this.accessKey = fromUrl.getAccessKey();
		this.secretKey = fromUrl.getSecretKey();
		this.awsRegion = fromUrl.getAwsRegion();
		this.serviceName = fromUrl.getServiceName();
		this.scope = fromUrl.getScope();
		this.certLocation = fromUrl.getCertLocation();
		this.passphrase = fromUrl.getPassphrase();
	}

	@Override
	public void toSecureProperties(Map<String, String> securePropertiesMap) {
		// isEmpty skips both null and "", so only secrets that are actually set reach the map.
		if (!StringUtils.isEmpty(password)) { 
			securePropertiesMap.put(StandardProperties.password.name(), password);
		}
		if (!StringUtils.isEmpty(clientSecret)) { securePropertiesMap.put(StandardProperties.clientSecret.name(), clientSecret); }
		if (!StringUtils.isEmpty(apiKey)) { securePropertiesMap.put(StandardProperties.apiKey.name(), apiKey); }
		if (!StringUtils.isEmpty(accessKey)) { securePropertiesMap.put(StandardProperties.accessKey.name(), accessKey); }
		if (!StringUtils.isEmpty(secretKey)) { securePropertiesMap.put(StandardProperties.secretKey.name(), secretKey); }
		if (!StringUtils.isEmpty(passphrase)) { securePropertiesMap.put(StandardProperties.passphrase.name(), passphrase); }
	}

	@Override
	public void fromSecureProperties(Map<String, String> securePropertiesMap) {
		// All six secrets are overwritten. A key missing from the map clears the field to null: a
		// map holding only password leaves apiKey and the others null. fromPropertyMap works
		// differently and leaves a field alone when its key is absent.
		password = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.password.name()));
		clientSecret = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.clientSecret.name()));
		apiKey = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.apiKey.name()));
		accessKey = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.accessKey.name()));
		secretKey = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.secretKey.name()));
		passphrase = StringSupport.nullIfEmpty(securePropertiesMap.get(StandardProperties.passphrase.name()));
	}

	public String getWsdlLocation() {
		return wsdlLocation;
	}

	public void setWsdlLocation(String wsdlLocation) {
		// Java evaluates arguments left to right, so the old value is read before the assignment
		// in the third argument replaces it. The event therefore carries old and new values
		// correctly. The same pattern is used in every String setter below.
		firePropertyChange("wsdlLocation", this.wsdlLocation, this.wsdlLocation = StringSupport.nullIfEmpty(wsdlLocation));
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String value) {
		firePropertyChange("accessKey", this.accessKey, this.accessKey = StringSupport.nullIfEmpty(value));
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String value) {
		firePropertyChange("secretKey", this.secretKey, this.secretKey = StringSupport.nullIfEmpty(value));
	}

	public String getAwsRegion() {
		return awsRegion;
	}

	public void setAwsRegion(String value) {
		firePropertyChange("awsRegion", this.awsRegion, this.awsRegion = StringSupport.nullIfEmpty(value));
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String value) {
		firePropertyChange("serviceName", this.serviceName, this.serviceName = StringSupport.nullIfEmpty(value));
	}

	public String getCertLocation() {
		return certLocation;
	}

	public void setCertLocation(String value) {
		firePropertyChange("certLocation", this.certLocation, this.certLocation = StringSupport.nullIfEmpty(value));
	}

	public String getPassphrase() {
		return passphrase;
	}

	public void setPassphrase(String value) {
		firePropertyChange("passphrase", this.passphrase, this.passphrase = StringSupport.nullIfEmpty(value));
	}

	public String getUser() {
		return user;
	}

	public void setUser(String value) {
		firePropertyChange("user", user, user = StringSupport.nullIfEmpty(value));
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String value) {
		firePropertyChange("clientId", clientId, clientId = StringSupport.nullIfEmpty(value));
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String value) {
		firePropertyChange("clientSecret", clientSecret, clientSecret = StringSupport.nullIfEmpty(value));
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String value) {
		firePropertyChange("apiKey", this.apiKey, this.apiKey = StringSupport.nullIfEmpty(value));
	}

	public String getAuthorizeUrl() {
		return authorizeUrl;
	}

	public void setAuthorizeUrl(String value) {
		firePropertyChange("authorizeUrl", authorizeUrl, authorizeUrl = StringSupport.nullIfEmpty(value));
	}

	public AuthenticationType getAuthenticationType() {
		// A null field reads as NO_AUTHENTICATION, but toPropertyMap writes only the raw field. An
		// unset type is therefore left out of the map rather than saved as NO_AUTHENTICATION.
		return authenticationType == null ? AuthenticationType.NO_AUTHENTICATION : authenticationType;
	}

	public void setAuthenticationType(AuthenticationType value) {
		// Unlike the String setters, null is stored as given. The old value is saved first so the
		// event can report it.
		AuthenticationType oldValue = authenticationType;
		authenticationType = value;
		firePropertyChange("authenticationType", oldValue, authenticationType);
	}

	public WebServiceCertificateType getCertificateType() {
		// A null field reads as NONE, the value that makes AbstractWebServiceCertificateHandler
		// skip certificate setup.
		return certificateType == null ? WebServiceCertificateType.NONE : certificateType;
	}

	public void setCertificateType(WebServiceCertificateType value) {
		WebServiceCertificateType oldValue = certificateType;
		certificateType = value;
		firePropertyChange("certificateType", oldValue, certificateType);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String value) {
		firePropertyChange("password", password, password = StringSupport.nullIfEmpty(value));
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String value) {
		firePropertyChange("scope", scope, scope = StringSupport.nullIfEmpty(value));
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		firePropertyChange("url", this.url, this.url = StringSupport.nullIfEmpty(url));
	}

	@Override
	public void toPropertyMap(Map<String, String> propertyMap) {
		// Only non-null fields are written, so keys for cleared fields are never added or removed.
		// Secret fields are written here as well as in toSecureProperties.
		if (url != null) {
			propertyMap.put(StandardProperties.url.name(), url);
		}
		if (authenticationType != null) {
			propertyMap.put(StandardProperties.authenticationType.name(), authenticationType.name());
		}
		if (certificateType != null) {
			propertyMap.put(StandardProperties.certificateType.name(), certificateType.name());
		}
		if (user != null) {
			propertyMap.put(StandardProperties.user.name(), user);
		}
		if (password != null) {
			propertyMap.put(StandardProperties.password.name(), password);
		}
		if (clientId != null) {
			propertyMap.put(StandardProperties.clientId.name(), clientId);
		}
		if (clientSecret != null) {
			propertyMap.put(StandardProperties.clientSecret.name(), clientSecret);
		}
		if (authorizeUrl != null) {
			propertyMap.put(StandardProperties.authorizeUrl.name(), authorizeUrl);
		}
		if (apiKey != null) {
			propertyMap.put(StandardProperties.apiKey.name(), apiKey);
		}
		if (accessKey != null) {
			propertyMap.put(StandardProperties.accessKey.name(), accessKey);
		}
		if (secretKey != null) {
			propertyMap.put(StandardProperties.secretKey.name(), secretKey);
		}
		if (awsRegion != null) {
			propertyMap.put(StandardProperties.awsRegion.name(), awsRegion);
		}
		if (serviceName != null) {
			propertyMap.put(StandardProperties.serviceName.name(), serviceName);
		}
		if (scope != null) {
			propertyMap.put(StandardProperties.scope.name(), scope);
		}
		if (certLocation != null) {
			propertyMap.put(StandardProperties.certLocation.name(), certLocation);
		}
		if (passphrase != null) {
			propertyMap.put(StandardProperties.passphrase.name(), passphrase);
		}
	}

	@Override
	public void fromPropertyMap(Map<String, String> propertyMap) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name, and
		// NullPointerException if the key is present with a null value. A bad stored type
		// therefore aborts the load partway, after no later fields are read.
		if (propertyMap.containsKey(StandardProperties.authenticationType.name())) {
			authenticationType = AuthenticationType.valueOf(propertyMap.get(StandardProperties.authenticationType.name()));
		}
		if (propertyMap.containsKey(StandardProperties.certificateType.name())) {
			certificateType = WebServiceCertificateType.valueOf(propertyMap.get(StandardProperties.certificateType.name()));
		}
		if (propertyMap.containsKey(StandardProperties.url.name())) {
			// Each field changes only when its key is present, so absent keys keep the current
			// value. A key present with a null value sets the field to null. These assignments
			// bypass the setters, so no property-change events fire and empty strings are not
			// turned into null.
			url = propertyMap.get(StandardProperties.url.name());
		}
		if (propertyMap.containsKey(StandardProperties.clientId.name())) {
			clientId = propertyMap.get(StandardProperties.clientId.name());
		}
		if (propertyMap.containsKey(StandardProperties.clientSecret.name())) {
			clientSecret = propertyMap.get(StandardProperties.clientSecret.name());
		}
		if (propertyMap.containsKey(StandardProperties.user.name())) {
			user = propertyMap.get(StandardProperties.user.name());
		}
		if (propertyMap.containsKey(StandardProperties.password.name())) {
			password = propertyMap.get(StandardProperties.password.name());
		}
		if (propertyMap.containsKey(StandardProperties.authorizeUrl.name())) {
			authorizeUrl = propertyMap.get(StandardProperties.authorizeUrl.name());
		}
		if (propertyMap.containsKey(StandardProperties.apiKey.name())) {
			apiKey = propertyMap.get(StandardProperties.apiKey.name());
		}
		if (propertyMap.containsKey(StandardProperties.accessKey.name())) {
			accessKey = propertyMap.get(StandardProperties.accessKey.name());
		}
		if (propertyMap.containsKey(StandardProperties.secretKey.name())) {
			secretKey = propertyMap.get(StandardProperties.secretKey.name());
		}
		if (propertyMap.containsKey(StandardProperties.awsRegion.name())) {
			awsRegion = propertyMap.get(StandardProperties.awsRegion.name());
		}
		if (propertyMap.containsKey(StandardProperties.serviceName.name())) {
			serviceName = propertyMap.get(StandardProperties.serviceName.name());
		}
		if (propertyMap.containsKey(StandardProperties.scope.name())) {
			scope = propertyMap.get(StandardProperties.scope.name());
		}
		if (propertyMap.containsKey(StandardProperties.certLocation.name())) {
			certLocation = propertyMap.get(StandardProperties.certLocation.name());
		}
		if (propertyMap.containsKey(StandardProperties.passphrase.name())) {
			passphrase = propertyMap.get(StandardProperties.passphrase.name());
		}
	}
}
