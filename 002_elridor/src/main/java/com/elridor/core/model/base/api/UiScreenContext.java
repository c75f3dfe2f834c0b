/*
 * Holds one screen context of a UI session, which is a page, a child window or a table row,
 * together with its page object, window details and a stack of frame sub-contexts. The capability
 * queries for JavaScript, windows, frames and timeouts ask each frame on the stack in turn and
 * take the first non-null answer. If no frame answers, they fall back to the web-driver context
 * type, or return null when that is unset. Context properties live in a map created on first
 * write.
 */
package com.elridor.core.model.base.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class UiScreenContext implements IHasUiWebDriverContext {
	public static enum ScreenContextType {
		Page, // The browser window is displaying the page
		Window, // The page is displayed in a child window of the browser window
		Row, // The context represents a row within a data table
	};
	
	public ScreenContextType contextType;
	
	public String name; // The page name or the window name
	
	public Object data; // The page object for this context
	
	public Object rowData;

	public UiWindowDetails windowDetails;
	
	public int parentScreenContextFrameDepth;
	
	public Map<String, Object> contextProperties;

	/**
	 * Counts only the frames pushed onto subContexts and does not add
	 * parentScreenContextFrameDepth.
	 */
	public int getFrameDepth() {
		return subContexts.size();
	}
	public UiScreenContext(ScreenContextType contextType, String name, Object data, Object framePageObject){
		this(contextType, name, data, null, framePageObject);
	}

	public UiScreenContext(ScreenContextType contextType, String name, Object data, UiWindowDetails windowDetails, Object framePageObject){
		this(contextType, name, data, windowDetails, framePageObject, 0);
	}

	/**
	 * A non-null framePageObject is pushed as the first frame, so a new context starts at depth 1
	 * instead of 0.
	 */
	public UiScreenContext(ScreenContextType contextType, String name, Object data, UiWindowDetails windowDetails, Object framePageObject, int parentScreenContextFrameDepth){
		this.contextType = contextType;
		this.name = name;
		this.data = data;
		this.windowDetails = windowDetails;
		this.parentScreenContextFrameDepth = parentScreenContextFrameDepth;
		openFrame(framePageObject, null);
	}
	
	/**
	 * A null page object pushes nothing, so the depth is unchanged.
	 */
	public void openFrame(Object framePageObject, String framePageObjectName){
		if (null != framePageObject) {
			UiFrameContext frameContext = new UiFrameContext(framePageObject, framePageObjectName);
			subContexts.add(frameContext);
		}
	}
	
	/**
	 * Pops frames until at most toDepth remain, e.g. depth 3 with toDepth 1 pops two frames, and a
	 * toDepth at or above the current depth pops none.
	 */
	public void closeFrames(int toDepth){
		while (subContexts.size() > toDepth){
			subContexts.pop();
		}
	}
	
	// frame contexts
	public Stack<UiScreenSubContext> subContexts = new Stack<UiScreenSubContext>();

	// embedded frame for page contexts
	public boolean embeddedFrame;
	
	// path for page contexts
	public String pathToEnclosingPage;

	// context where the page is being viewed
	public UiWebDriverContextType webDriverContextType;
	public String webDriverContextName;

	@Override
	public Boolean supportsJavascript() {
		// Iterating a Stack walks from the first-pushed frame upward, so the earliest frame that
		// gives a non-null answer decides the result.
		for (UiScreenSubContext subContext : subContexts){
			Boolean supports = subContext.supportsJavascript();
			if (null != supports){
				return supports;
			}
		}
		
		return webDriverContextType == null ? null : webDriverContextType.supportsJavascript();
	}

	@Override
	public Boolean supportsWindows() {
		for (UiScreenSubContext subContext : subContexts){
			Boolean supports = subContext.supportsWindows();
			if (null != supports){
				return supports;
			}
		}
		
		return webDriverContextType == null ? null : webDriverContextType.supportsWindows();
	}

	@Override
	public Boolean supportsFrames() {
		for (UiScreenSubContext subContext : subContexts){
			Boolean supports = subContext.supportsFrames();
			if (null != supports){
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

	@Override
	public Boolean supportsTimeouts() {
		for (UiScreenSubContext subContext : subContexts){
			Boolean supports = subContext.supportsTimeouts();
			if (null != supports){
				return supports;
			}
		}
		
		return webDriverContextType == null ? null : webDriverContextType.supportsTimeouts();
	}
	
	@Override
	public Object getContextProperty(String name){
		// Reading never creates the map, so a context with no properties set answers null for
		// every name.
		if (contextProperties == null)
			return null;
		
		return contextProperties.get(name);
	}
	
	@Override
	public void setContextProperty(String name, Object value){
		// The map is created on the first write only.
		if (contextProperties == null){
			contextProperties = new HashMap<String, Object>();
		}
		
		contextProperties.put(name, value);
	}
}
