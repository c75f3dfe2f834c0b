package com.elridor.core.support.api;

import com.elridor.core.model.base.properties.api.IProvarProperty;
import com.elridor.core.model.base.properties.api.IProvarPropertyValue;

import java.util.Map;

public interface IPropertyLoader {
    /**
     * Obtain a property value by reading in the specified property.
     * @param property - the property to load
     * @return - a value to assign to the property, or null if no value has been loaded.
     */
    IProvarPropertyValue loadProperty(IProvarProperty property);
    /**
     * Overload that also receives a map of string values; how the map is used is left to each
     * implementation.
     */
    IProvarPropertyValue loadProperty(IProvarProperty property, Map<String, String> values);

    String getTitle();

}
