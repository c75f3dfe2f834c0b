/*
 * Holds the state of one UI screen context: a page, window or row with its data, optional window
 * details, a stack of frame sub-contexts, a WebDriver context type and name, and lazily created
 * properties. Each capability query asks the frames from the bottom of the stack upward and falls
 * back to the WebDriver context type. openFrame and closeFrames change the stack, and its size is
 * the frame depth.
 */
package com.elridor.core.model.base.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class UiScreenContext implements IHasUiWebDriverContext {

    public enum ScreenContextType {
        Page, Window, Row
    }

    private ScreenContextType contextType;
    private String name;
    private Object data;
    private Object rowData;
    private UiWindowDetails windowDetails;
    private int parentScreenContextFrameDepth;
    /**
     * Stays null until the first setContextProperty call; the getter treats null as having no
     * properties.
     */
    public Map<String, Object> contextProperties;

    public UiScreenContext(ScreenContextType contextType, String name, Object data, Object frameSelector) {
        this(contextType, name, data, null, frameSelector);
    }

    public UiScreenContext(ScreenContextType contextType, String name, Object pageObject,
            UiWindowDetails windowLocator, Object frameSelector) {
        // Delegates with a parent frame depth of 0.
        this(contextType, name, pageObject, windowLocator, frameSelector, 0);
    }

    /**
     * The field initializer for subContexts runs after super() and before the rest of this body,
     * so openFrame below always sees an empty stack. Passing a non-null frameSelector therefore
     * starts the context at depth 1, and null leaves it at depth 0.
     */
    public UiScreenContext(ScreenContextType contextType, String name, Object pageObject,
            UiWindowDetails windowLocator, Object frameSelector, int parentScreenContextFrameDepth) {
        super();
        setContextType(contextType);
        setName(name);
        setData(pageObject);
        setWindowDetails(windowLocator);
        setParentScreenContextFrameDepth(parentScreenContextFrameDepth);
        // The frame opened here gets no description.
        openFrame(frameSelector, null);
    }

    /**
     * Index 0 is the first frame opened and the top is the innermost. Capability checks read it
     * from index 0 upward.
     */
    private Stack<UiScreenSubContext> subContexts = new Stack<UiScreenSubContext>();
    private boolean embeddedFrame;
    private String pathToEnclosingPage;

    private UiWebDriverContextType webDriverContextType;
    private String webDriverContextName;

    public int getFrameDepth() {
        return subContexts.size();
    }

    /**
     * A null selector is ignored, so callers may always pass their selector without checking it
     * first.
     */
    public void openFrame(Object frameSelector, String frameSelectorDescription) {
        if (frameSelector != null) {
            UiFrameContext frameContext = new UiFrameContext(frameSelector, frameSelectorDescription);
            subContexts.add(frameContext);
        }
    }

    /**
     * Pops until the size is no more than toDepth. For example, depth 3 with toDepth 1 pops two
     * frames. A toDepth at or above the current depth does nothing, and 0 or less empties the
     * stack.
     */
    public void closeFrames(int toDepth) {
        while (subContexts.size() > toDepth) {
            subContexts.pop();
        }
    }

    @Override
    public Boolean supportsJavascript() {
        // A Stack iterates like a Vector, from index 0 upward, so the first-opened frame that
        // gives a non-null answer decides. Only when every frame answers null is the WebDriver
        // context type asked. If that type is also null, the result is null, so callers must
        // handle three states.
        for (UiScreenSubContext subContext : subContexts) {
            Boolean supports = subContext.supportsJavascript();
            if (supports != null) {
                return supports;
            }
        }

        // With no frame answering and the type NativeApp, this returns false; with WebView it
        // returns true.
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

        // Resolved the same way as supportsJavascript: frames first, then the context type,
        // otherwise null.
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

        // Resolved the same way as supportsJavascript: frames first, then the context type,
        // otherwise null.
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
     * Resolved the same way as supportsJavascript. Because NativeApp stores null for timeouts,
     * this returns null for a native context unless some frame gives an answer.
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

    @Override
    public Object getContextProperty(String name) {
        if (contextProperties == null) {
            return null;
        }
        return contextProperties.get(name);
    }

    /**
     * Creates the map on first use; putting an existing name overwrites its value.
     */
    @Override
    public void setContextProperty(String name, Object value) {
        if (contextProperties == null) {
            contextProperties = new HashMap<>();
        }
        contextProperties.put(name, value);
    }

    public ScreenContextType getContextType() {
        return contextType;
    }

    public void setContextType(ScreenContextType contextType) {
        this.contextType = contextType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getRowData() {
        return rowData;
    }

    public void setRowData(Object rowData) {
        this.rowData = rowData;
    }

    public UiWindowDetails getWindowDetails() {
        return windowDetails;
    }

    public void setWindowDetails(UiWindowDetails windowDetails) {
        this.windowDetails = windowDetails;
    }

    /**
     * Only stored and returned here; nothing in this class reads it for frame handling.
     */
    public int getParentScreenContextFrameDepth() {
        return parentScreenContextFrameDepth;
    }

    public void setParentScreenContextFrameDepth(int parentScreenContextFrameDepth) {
        this.parentScreenContextFrameDepth = parentScreenContextFrameDepth;
    }

    public boolean isEmbeddedFrame() {
        return embeddedFrame;
    }

    public void setEmbeddedFrame(boolean embeddedFrame) {
        this.embeddedFrame = embeddedFrame;
    }

    public String getPathToEnclosingPage() {
        return pathToEnclosingPage;
    }

    public void setPathToEnclosingPage(String pathToEnclosingPage) {
        this.pathToEnclosingPage = pathToEnclosingPage;
    }

    /**
     * Returns the live stack, so pushes or pops through it change getFrameDepth and the capability
     * results.
     */
    public Stack<UiScreenSubContext> getSubContexts() {
        return subContexts;
    }

    /**
     * Replaces the stack outright. A null stack would make getFrameDepth, openFrame, closeFrames
     * and the capability checks throw.
     */
    public void setSubContexts(Stack<UiScreenSubContext> subContexts) {
        this.subContexts = subContexts;
    }

    /**
     * Same field as getUiWebDriverContextType returns.
     */
    public UiWebDriverContextType getWebDriverContextType() {
        return webDriverContextType;
    }

    public void setWebDriverContextType(UiWebDriverContextType webDriverContextType) {
        this.webDriverContextType = webDriverContextType;
    }

    public String getWebDriverContextName() {
        return webDriverContextName;
    }

    public void setWebDriverContextName(String webDriverContextName) {
        this.webDriverContextName = webDriverContextName;
    }
}
