package com.elridor.core.support.properties.java;

import com.elridor.core.model.base.properties.api.IProvarProperty;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

/**
 * Provar property loader which matches system environment variables
 */
public class EnvironmentPropertyLoader extends AbstractPropertyLoader {
    @Override
    public String getTitle() {
        return "system environment variable";
    }

    /**
     * Substitutions are applied after the choice, to whichever name wins.
     */
    @Override
    /**
     * Returns the environment variable name specified on the supplied property.
     * If an environment variable hasn't been defined, fallback to the property
     * name.
     */
    protected String getPropertyName(IProvarProperty provarProperty, Map<String, String> substitutionMap) {
        String propertyName = StringSupport.firstNotNullOrEmpty(provarProperty.getEnvVariableName(), provarProperty.getPropertyName());
        return doSubstitutions(substitutionMap, propertyName);
    }

    @Override
    protected String getValue(String propertyName) {
        // Missing variables are cached as "", so later lookups for that name skip System.getenv.
        // The cache is static and holds at most 1000 entries.
        String propertyValue = PROPERTY_CACHE.getIfPresent("env:" + propertyName);
        if (propertyValue == null) {
            propertyValue = StringSupport.emptyIfNull(System.getenv(propertyName));
            PROPERTY_CACHE.put("env:" + propertyName, propertyValue);
        }

        return propertyValue;
    }
}
