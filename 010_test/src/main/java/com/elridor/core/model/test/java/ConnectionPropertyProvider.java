/*
 * Rewrites a connection's URL properties with override values looked up for its connection class.
 * loadProperties parses the URL's semicolon-separated properties and asks the inherited
 * getProperty for a value for each override whose name already appears in the URL. After any hit
 * it rebuilds the URL, moves secret values into the secure properties map and records the values
 * used under the "overridenProperties" additional parameter. Override variable names may contain
 * test-environment and connection-name placeholders, which buildSubstitutionMap resolves.
 * getInstance hands out one shared instance.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.properties.api.ConnectionPropertyOverride;
import com.elridor.core.model.base.properties.api.IProvarPropertyValue;
import com.elridor.core.model.base.properties.api.PropertyDataClassification;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.UrlSupport;
import com.elridor.core.support.properties.java.ProvarPropertyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ConnectionPropertyProvider extends ProvarPropertyProvider {
	private static final String UNDERSCORE_TESTENV_UPPERCASE = "{_TESTENV}";
	private static final String DOT_TESTENV_LOWERCASE = "{.testenv}";
	private static final String CONNECTION_URL_PROPERTY_SEPARATOR = ";";
	
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static ConnectionPropertyProvider instance = null;
	
	public static ConnectionPropertyProvider getInstance() {
		if(ConnectionPropertyProvider.instance == null) {
			ConnectionPropertyProvider.instance =  new ConnectionPropertyProvider();
		}
		return ConnectionPropertyProvider.instance;
	}
	
	/**
	 * Load connection properties.
	 * 
	 * @param connectionDetails connection details to update
	 * @param connClassName connection class name
	 */
	public IConnectionDetails loadProperties(IConnectionDetails connectionDetails, String connClassName) {
		// With no class name, no details or no URL there is nothing to override, and the input is
		// returned unchanged.
		if (StringUtils.isEmpty(connClassName) || connectionDetails == null || StringUtils.isEmpty(connectionDetails.getUrlString())) {
			return connectionDetails;
		}

		List<ConnectionPropertyOverride> applicableOverrideProperties = ConnectionPropertyOverride.getOverridePropertyListForConnectionClass(connClassName);
		if (CollectionSupport.isNullOrEmpty(applicableOverrideProperties)) {
			return connectionDetails;
		}

		boolean isConnUpdateRequired = Boolean.FALSE;
		List<IProvarPropertyValue> overriddenPropertyValues = new ArrayList<>();
		Map<String, String> substitutionMap = buildSubstitutionMap(connectionDetails);
		Map<String, String> connProperties = UrlSupport.parseQueryParameters(connectionDetails.getUrlString(), CONNECTION_URL_PROPERTY_SEPARATOR);
		Map<String, String> secureProperties = new HashMap<>();

		for (ConnectionPropertyOverride overridableProperty : applicableOverrideProperties) {
			String propertyKey = overridableProperty.getPropertyName();
			// Overrides only replace properties the URL already carries, so new keys are never
			// added.
			if (!connProperties.containsKey(propertyKey)) {
				continue;
			}

			IProvarPropertyValue provarPropertyValue = getProperty(overridableProperty, substitutionMap);
			if (provarPropertyValue != null) {
				// Secret values go only to the secure map. The URL keeps its original value for
				// that key, so the secret is not written into the URL string.
				if (PropertyDataClassification.SECRET.equals(overridableProperty.getDataClassification())) {
					secureProperties.put(propertyKey, provarPropertyValue.getValue());
				} else {
					connProperties.put(propertyKey, provarPropertyValue.getValue());
				}
				overriddenPropertyValues.add(provarPropertyValue);
				isConnUpdateRequired = Boolean.TRUE;
			}
		}

		// Details are changed only when at least one override produced a value.
		if (isConnUpdateRequired) {
			enhanceConnectionDetails(connectionDetails, connProperties, secureProperties, overriddenPropertyValues, connClassName);
		}

		return connectionDetails;
	}

	private void enhanceConnectionDetails(IConnectionDetails connectionDetails, Map<String, String> connProperties, Map<String, String> secureProperties,
		List<IProvarPropertyValue> overriddenPropertyValues, String connClassName) {
		String updatedConnectionUrl = constructConnectionUrl(connProperties, connectionDetails.getUrlString());
		connectionDetails.setUrlString(updatedConnectionUrl);
		if (!secureProperties.isEmpty()) {
			connectionDetails.getSecureProperties().putAll(secureProperties);
		}
		updatePropertyValues(connectionDetails, overriddenPropertyValues, connClassName);
	}

	private void updatePropertyValues(IConnectionDetails connectionDetails, List<IProvarPropertyValue> overriddenPropertyValues, String connClassName) {
		// Values recorded earlier under the same key. When present, each one is matched to its
		// override definition and tagged with a note naming the expected variable with
		// placeholders resolved. For example, a name "A{_TESTENV}" in environment "qa" reads
		// "A_QA".
		List<IProvarPropertyValue> legacyPropertyValues = (List<IProvarPropertyValue>) connectionDetails.getAdditionalParam("overridenProperties");
		if (CollectionSupport.isNullOrEmpty(legacyPropertyValues)) {
			connectionDetails.addAdditionalParam("overridenProperties", overriddenPropertyValues);
		} else {

			legacyPropertyValues.parallelStream().forEach(e -> {
				ConnectionPropertyOverride matchingProperty = ConnectionPropertyOverride.getOverridePropertyList(e.getPropName(), connClassName);
				if (matchingProperty == null) {
					return;
				}

				String updatedPropName = matchingProperty.getEnvVariableName();
				for (Map.Entry<String, String> entry : buildSubstitutionMap(connectionDetails).entrySet()) {
					updatedPropName = StringUtils.replace(updatedPropName, entry.getKey(), entry.getValue());
				}

				e.setPropProviderTitle("Using deprecated system environment variable override. Expected: " + updatedPropName);
			});

			// Merging through a set drops entries that are equal under equals and hashCode, and
			// the order of the resulting list is not defined.
			Set<IProvarPropertyValue> combinePropValues = Stream
				.concat(overriddenPropertyValues.stream(), legacyPropertyValues.stream())
				.collect(Collectors.toSet());
			connectionDetails.addAdditionalParam("overridenProperties", combinePropValues.stream()
				.collect(Collectors.toList()));
		}
	}

	/**
	 * Update Connection URL with new properties
	 * 
	 * @param connProperties connection properties to write
	 * @param connectionUrl original connection URL
	 * @return updated connection URL
	 */
	private String constructConnectionUrl(Map<String, String> connProperties, String connectionUrl) {
		// Keeps everything up to and including the first ':' as prefix, e.g. "db:" from
		// "db:user=a;pw=b". With no colon, indexOf gives -1 and the prefix is empty. Each property
		// is then written as key=value followed by ';', including after the last one, in the map's
		// iteration order.
		StringBuilder urlBuilder = new StringBuilder(connectionUrl.substring(0, connectionUrl.indexOf(':') + 1));
		connProperties.entrySet()
			.forEach(entry -> urlBuilder
				.append(entry.getKey())
				.append("=")
				.append(entry.getValue())
				.append(CONNECTION_URL_PROPERTY_SEPARATOR));
		return urlBuilder.toString();
	}

	/**
	 * Creates a placeholder map for property substitution.
	 * 
	 * @param connectionDetails connection details
	 * @return placeholder map
	 */
	private Map<String, String> buildSubstitutionMap(IConnectionDetails connectionDetails) {
		Map<String, String> substitutionMap = new HashMap<>();
		String connectionName = connectionDetails.getName();
		String testEnvName = connectionDetails.getTestEnvironmentName();

		if (StringUtils.isNotBlank(testEnvName)) {
			// Example: environment "Qa" maps "{.testenv}" to ".qa" and "{_TESTENV}" to "_QA". A
			// blank environment maps both to empty strings, so those placeholders simply vanish.
			substitutionMap.put(DOT_TESTENV_LOWERCASE, "." + testEnvName.toLowerCase());
			substitutionMap.put(UNDERSCORE_TESTENV_UPPERCASE, "_" + testEnvName.toUpperCase());
		} else {
			substitutionMap.put(DOT_TESTENV_LOWERCASE, "");
			substitutionMap.put(UNDERSCORE_TESTENV_UPPERCASE, "");
		}
		// The connection name must be non-null, because it is case-converted directly.
		substitutionMap.put("{connectionname}", connectionName.toLowerCase());
		substitutionMap.put("{CONNECTIONNAME}", connectionName.toUpperCase());

		return substitutionMap;
	}
}
