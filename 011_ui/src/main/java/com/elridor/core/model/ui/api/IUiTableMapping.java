/*
 * Table mapping needing a row locator, declaring local variables, with a control-grouping flag.
 */
package com.elridor.core.model.ui.api;

public interface IUiTableMapping extends IUiComponentMapping, IRequiresRowLocator, IDeclaresLocalVariables {
	public static final String PORTABLE_TAG = "uiTable";

	boolean isControlGrouping();

	void setControlGrouping(boolean controlGrouping);
}
