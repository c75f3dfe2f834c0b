/*
 * Exposes a replaceable map of context properties keyed by string, with untyped values.
 */
package com.elridor.core.model.ui.api;

import java.util.Map;

public interface IHasContextProperties {
    public Map<String, Object> getContextProperties();

    public void setContextProperties(Map<String, Object> contextProperties);
}
