/*
 * Maps one UI screen, holding its default mode, the screen it is based on, and default before and
 * after action strings.
 */
package com.elridor.core.model.ui.api;

public interface IUiScreenMapping extends IUiComponentMapping {
	public static final String PORTABLE_TAG = "uiScreen";

	String getDefaultMode();

	void setDefaultMode(String defaultMode);

	String getBasedOn();
	
	void setBasedOn(String basedOn);

	String getDefaultBeforeActions();

	void setDefaultBeforeActions(String defaultBeforeActions);

	String getDefaultAfterActions();

	void setDefaultAfterActions(String defaultAfterActions);
}
