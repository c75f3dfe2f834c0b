/*
 * A nested context inside a screen that may carry its own web driver context type and name. It
 * answers the JavaScript, window and frame capability questions from that type, or null when it
 * has none. It also holds optional named properties.
 */
package com.elridor.core.model.base.api;

import java.util.HashMap;
import java.util.Map;

public class UiScreenSubContext implements IHasUiWebDriverContext {

    public UiWebDriverContextType webDriverContextType;
    public String webDriverContextName;
    /**
     * Private and created only by setContextProperty, so reads before any write return null
     * without allocating a map.
     */
    private Map<String, Object> contextProperties;

    public UiScreenSubContext(UiWebDriverContextType webDriverContextType, String webDriverContextName) {
        this.webDriverContextType = webDriverContextType;
        this.webDriverContextName = webDriverContextName;
    }

    @Override
    public UiWebDriverContextType getUiWebDriverContextType() {
        return webDriverContextType;
    }

    @Override
    public String getUiWebDriverContextName() {
        return webDriverContextName;
    }

    @Override
    public Boolean supportsJavascript() {
        return webDriverContextType == null ? null : webDriverContextType.supportsJavascript();
    }

    @Override
    public Boolean supportsWindows() {
        return webDriverContextType == null ? null : webDriverContextType.supportsWindows();
    }

    @Override
    public Boolean supportsFrames() {
        return webDriverContextType == null ? null : webDriverContextType.supportsFrames();
    }

    /**
     * Always null, even when the type has a timeout answer. Timeout support therefore falls to the
     * enclosing screen context unless a subclass overrides this.
     */
    @Override
    public Boolean supportsTimeouts() {
        return null;
    }

    @Override
    public Object getContextProperty(String name) {
        if (contextProperties == null) {
            return null;
        }
        return contextProperties.get(name);
    }

    /**
     * A repeated name overwrites the earlier value.
     */
    @Override
    public void setContextProperty(String name, Object value) {
        if (contextProperties == null) {
            contextProperties = new HashMap<>();
        }
        contextProperties.put(name, value);
    }

}
