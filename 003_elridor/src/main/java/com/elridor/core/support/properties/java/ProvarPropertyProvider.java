package com.elridor.core.support.properties.java;

import com.elridor.core.model.base.properties.api.IProvarProperty;
import com.elridor.core.model.base.properties.api.IProvarPropertyValue;
import com.elridor.core.support.api.IPropertyLoader;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class that manages Provar property retrieval.  Properties of declared type IProvarProperty are extracted using concrete IPropertyLoader
 * instances and returned from various locations.
 *
 * This class considers publicly accessible properties will be read from various locations in the order listed below:
 *  - System Property
 *  - Environment Variable
 */
public class ProvarPropertyProvider {

    /**
     * Created lazily by getInstance.
     */
    private static ProvarPropertyProvider instance = null;

    //List of IPropertyLoader instances (and therefore property locations) which should be searched for Provar property values.
    private static List<IPropertyLoader> propertyLoaders = new ArrayList<>();

    /**
     * The loader list is static and filled only while empty, so later instances reuse it rather
     * than adding duplicates. Its order sets precedence: system property before environment
     * variable.
     */
    protected ProvarPropertyProvider() {
        if (CollectionSupport.isNullOrEmpty(propertyLoaders)) {
            propertyLoaders.add(new SystemPropertyLoader());
            propertyLoaders.add(new EnvironmentPropertyLoader());
        }
    }

    public static ProvarPropertyProvider getInstance() {
        if (instance == null) {
            instance = new ProvarPropertyProvider();
        }
        return instance;
    }

    /**
     * Loads the provarProperty from known property locations and returns the first instance of the property.
     *
     * @param provarProperty Provar property representing the value to load.
     * @return IProvarPropertyValue representation of the property value or null if not located.
     */
    public IProvarPropertyValue getProperty(IProvarProperty provarProperty) {
        return getProperty(provarProperty, Collections.emptyMap());
    }

    /**
     * Loads the provarProperty from known property locations and returns the first instance of the property.
     *
     * @param provarProperty Provar property representing the value to load.
     * @param substitutionMap Map containing string key and values that can be used to perform property substitutions.
     * @return IProvarPropertyValue representation of the property value or null if not located.
     */
    public IProvarPropertyValue getProperty(IProvarProperty provarProperty, Map<String, String> substitutionMap) {
        IProvarPropertyValue provarPropertyValue = null;
        // The first loader returning non-null wins, so a system property overrides an environment
        // variable. The result is null when no loader finds a non-empty value.
        for (IPropertyLoader propLoader : propertyLoaders) {
            provarPropertyValue = propLoader.loadProperty(provarProperty, substitutionMap);
            if (provarPropertyValue != null) {
                break;
            }
        }
        return provarPropertyValue;
    }
}
