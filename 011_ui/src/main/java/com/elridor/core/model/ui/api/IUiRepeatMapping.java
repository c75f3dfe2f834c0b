/*
 * Repeated-content mapping needing a row locator, declaring local variables, with a
 * control-grouping flag.
 */
package com.elridor.core.model.ui.api;

public interface IUiRepeatMapping extends IUiComponentMapping, IRequiresRowLocator, IDeclaresLocalVariables {
	public static final String PORTABLE_TAG = "uiRepeat";

	boolean isControlGrouping();

	void setControlGrouping(boolean controlGrouping);
}
