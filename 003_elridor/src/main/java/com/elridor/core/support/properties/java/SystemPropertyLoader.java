package com.elridor.core.support.properties.java;

import com.elridor.core.model.base.properties.api.IProvarProperty;
import com.elridor.core.support.java.StringSupport;

import java.util.Map;

public class SystemPropertyLoader extends AbstractPropertyLoader {
    @Override
    public String getTitle() {
        return "command line property";
    }

    @Override
    /**
     * Returns the command line arg name specified on the supplied property.
     * If a command line arg hasn't been defined, fallback to the property name.
     */
    protected String getPropertyName(IProvarProperty provarProperty, Map<String, String> substitutionMap) {
        // The command line arg name wins when set, and substitutions then apply to the chosen
        // name.
        String propertyName = StringSupport.firstNotNullOrEmpty(provarProperty.getCommandLineArgName(), provarProperty.getPropertyName());
        return doSubstitutions(substitutionMap, propertyName);
    }

    @Override
    protected String getValue(String propertyName) {
        // Results are cached, including "" for an unset property. A property set with
        // System.setProperty after the first lookup is not seen until its entry is evicted.
        String propertyValue = PROPERTY_CACHE.getIfPresent(propertyName);
        if (propertyValue == null) {
            propertyValue = StringSupport.emptyIfNull(System.getProperty(propertyName));
            PROPERTY_CACHE.put(propertyName, propertyValue);
        }

        return propertyValue;
    }
}
