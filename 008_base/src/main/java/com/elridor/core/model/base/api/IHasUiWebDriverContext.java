package com.elridor.core.model.base.api;

public interface IHasUiWebDriverContext {

	UiWebDriverContextType getUiWebDriverContextType();

	String getUiWebDriverContextName();

	/**
	 * The supports checks return Boolean objects, so the type admits null. Unboxing null into a
	 * boolean throws NullPointerException.
	 */
	Boolean supportsJavascript(); // checks whether javascript can be executed in this context

	Boolean supportsWindows(); // can it enter new windows, and so on further windows

	Boolean supportsFrames(); // checks whether to a new sub frame can be entered

	Boolean supportsTimeouts(); // Can we configure timeout for this context ? 
	
	Object getContextProperty(String  name); 
	
	void setContextProperty(String  name, Object value);
}
