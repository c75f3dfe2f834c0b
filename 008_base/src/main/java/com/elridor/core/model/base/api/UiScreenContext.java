/*
 * Describes one screen a UI run works in: its kind, name, page data, window and a stack of frame
 * sub-contexts opened inside it. Capability queries walk the sub-context stack and take the first
 * non-null answer. Failing that, they fall back to the context's own webDriverContextType, and
 * they return null when neither decides. Frames are pushed with openFrame and trimmed with
 * closeFrames, while properties live in a map created on first write.
 */
package com.elridor.core.model.base.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class UiScreenContext implements IHasUiWebDriverContext {

    public enum ScreenContextType {
        Page,
        Window,
        Row,
    }

    public ScreenContextType contextType;
    public String name;
    public Object data;
    public UiWindowDetails windowDetails;
    /**
     * Stored exactly as given; the two shorter constructors pass 0.
     */
    public int parentScreenContextFrameDepth;
    public Map<String, Object> contextProperties;

    public UiScreenContext(ScreenContextType contextType, String name, Object data, Object frameSelector) {
        this(contextType, name, data, null, frameSelector);
    }

    public UiScreenContext(ScreenContextType contextType, String name, Object pageObject, UiWindowDetails windowLocator, Object frameSelector) {
        this(contextType, name, pageObject, windowLocator, frameSelector, 0);
    }

    public UiScreenContext(ScreenContextType contextType, String name, Object pageObject, UiWindowDetails windowLocator, Object frameSelector,
                    int parentScreenContextFrameDepth) {
        this.contextType = contextType;
        this.name = name;
        this.data = pageObject;
        this.windowDetails = windowLocator;
        this.parentScreenContextFrameDepth = parentScreenContextFrameDepth;

        // This call relies on subContexts existing already, which holds because field initialisers
        // run before the constructor body. A null selector leaves the depth at 0.
        openFrame(frameSelector, null);
    }

    public Stack<UiScreenSubContext> subContexts = new Stack<>();
    public boolean embeddedFrame;
    public String pathToEnclosingPage;

    public UiWebDriverContextType webDriverContextType;
    public String webDriverContextName;

    /**
     * Counts every entry on the stack, including anything pushed directly onto the public
     * subContexts field.
     */
    public int getFrameDepth() {
        return subContexts.size();
    }

    /**
     * A null selector is ignored rather than pushed, while a null description is accepted.
     */
    public void openFrame(Object frameSelector, String frameSelectorDescription) {
        if (frameSelector != null) {
            UiFrameContext frameContext = new UiFrameContext(frameSelector, frameSelectorDescription);
            subContexts.add(frameContext);
        }
    }

    /**
     * Pops until the depth is no more than toDepth. For example, depth 3 with toDepth 1 pops two
     * entries, toDepth 0 empties the stack, and a toDepth at or above the current depth pops
     * nothing.
     */
    public void closeFrames(int toDepth) {
        while (subContexts.size() > toDepth) {
            UiScreenSubContext subContext = subContexts.pop();
        }
    }

    /**
     * Iterating a java.util.Stack runs bottom to top, so the outermost entry with a non-null
     * answer wins. Entries created by openFrame have no type and answer null, leaving the decision
     * to later entries or to webDriverContextType.
     */
    @Override
    public Boolean supportsJavascript() {
        for (UiScreenSubContext subContext : subContexts) {
            Boolean supports = subContext.supportsJavascript();
            if (supports != null) {
                return supports;
            }
        }

        return webDriverContextType == null ? null : webDriverContextType.supportsJavascript();
    }

    @Override
    public Boolean supportsWindows() {
        for (UiScreenSubContext subContext : subContexts) {
            Boolean supports = subContext.supportsWindows();
            if (supports != null) {
                return supports;
            }
        }

        return webDriverContextType == null ? null : webDriverContextType.supportsWindows();
    }

    @Override
    public Boolean supportsFrames() {
        for (UiScreenSubContext subContext : subContexts) {
            Boolean supports = subContext.supportsFrames();
            if (supports != null) {
                return supports;
            }
        }

        return webDriverContextType == null ? null : webDriverContextType.supportsFrames();
    }

    @Override
    public UiWebDriverContextType getUiWebDriverContextType() {
        return webDriverContextType;
    }

    @Override
    public String getUiWebDriverContextName() {
        return webDriverContextName;
    }

    /**
     * A plain UiScreenSubContext always answers null here. Only a subclass overriding
     * supportsTimeouts can decide ahead of webDriverContextType.
     */
    @Override
    public Boolean supportsTimeouts() {
        for (UiScreenSubContext subContext : subContexts) {
            Boolean supports = subContext.supportsTimeouts();
            if (supports != null) {
                return supports;
            }
        }

        return webDriverContextType == null ? null : webDriverContextType.supportsTimeouts();
    }

    /**
     * Returns null both for a missing key and when no property was ever set.
     */
    @Override
    public Object getContextProperty(String name) {
        if (contextProperties == null) {
            return null;
        }
        return contextProperties.get(name);
    }

    /**
     * The map is a HashMap created on first write, so null names and values are accepted, and a
     * repeated name replaces the earlier value.
     */
    @Override
    public void setContextProperty(String name, Object value) {
        if (contextProperties == null) {
            contextProperties = new HashMap<>();
        }
        contextProperties.put(name, value);
    }

}
