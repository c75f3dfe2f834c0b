package com.elridor.core.support.properties.java;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.elridor.core.model.base.properties.api.IProvarProperty;
import com.elridor.core.model.base.properties.api.IProvarPropertyValue;
import com.elridor.core.model.base.properties.java.ProvarPropertyValueImpl;
import com.elridor.core.support.api.IPropertyLoader;
import com.elridor.core.support.java.CollectionSupport;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements common methods used for loading properties at runtime.
 */
public abstract class AbstractPropertyLoader implements IPropertyLoader {

    //Cache results to avoid repeated lookups
    protected static final Cache<String, String> PROPERTY_CACHE =  CacheBuilder.newBuilder().maximumSize(1000).build();

    /**
     * Same as the two-argument form with no substitutions.
     */
    @Override
    public IProvarPropertyValue loadProperty(IProvarProperty provarProperty) {
        return loadProperty(provarProperty, Collections.emptyMap());
    }

    @Override
    public IProvarPropertyValue loadProperty(IProvarProperty provarProperty, Map<String, String> substitutionMap) {
        // An empty value counts as not found and gives null, which lets ProvarPropertyProvider
        // move on to its next loader. The base getValue always returns "", so this class alone
        // never finds a value.
        String propertyName = getPropertyName(provarProperty, substitutionMap);
        String propertyValue = getValue(propertyName);
        IProvarPropertyValue provarPropertyValue = null;
        if (!StringUtils.isEmpty(propertyValue)) {
            // Records the declared property name, the name actually looked up after substitutions,
            // and the loader title.
            provarPropertyValue = new ProvarPropertyValueImpl(
                    provarProperty.getPropertyName(),
                    propertyName,
                    getTitle(),
                    propertyValue);

        }
        return provarPropertyValue;
    }

    /**
     * Performs string substitutions on the supplied string with the values in the substitution map.
     *
     * @param substitutionMap Map containing string key and values
     * @param propertyName String to perform substitutions on
     * @return String with performed substitutions or the original string if no substitutions were available.
     */
    protected String doSubstitutions(Map<String, String> substitutionMap, String propertyName) {
        // Replacements are literal and run one after another over the result so far, in the map's
        // iteration order. For example, {"${env}"→"qa"} turns "url.${env}" into "url.qa". A null
        // or empty name or map returns the name unchanged.
        if (StringUtils.isEmpty(propertyName) || CollectionSupport.isNullOrEmpty(substitutionMap)) {
            return propertyName;
        }
        String updatedPropName = propertyName;
        for (Map.Entry<String, String> entry : substitutionMap.entrySet()) {
            updatedPropName = StringUtils.replace(updatedPropName, entry.getKey(), entry.getValue());
        }
        return updatedPropName;
    }

    /**
     * Return the name of the property that should be searched for.
     *
     * @param provarProperty The property object
     * @param substitutionMap Map holding possible substitutions
     * @return The name of the property to search for
     */
    protected String getPropertyName(IProvarProperty provarProperty, Map<String, String> substitutionMap) {
        // The base version ignores substitutionMap; subclasses call doSubstitutions themselves.
        return provarProperty.getPropertyName();
    }

    /**
     * Returns the value for the supplied propertyName.
     *
     * @param propertyName Name of the property to search for.
     * @return Value associated with the property name or an empty string if no value was found.
     */
    protected String getValue(String propertyName) {
        // Subclasses override this. loadProperty treats "" as not found.
        return "";
    }
}
