package com.elridor.core.model.base.api;

import java.util.List;

/**
 * 
 * Interface that must be implemented by any ITestItem that is to appear in the UI
 * Tests Navigator
 *
 */
public interface ITestTreeItem {
	
	ITestTreeItem getTreeParent();
	/**
	 * Wildcard return lets implementations expose lists of their own subtype.
	 */
	List<? extends ITestTreeItem> getChildTreeItems();
	/**
	 * Alternative child list for views showing parameters; may differ from getChildTreeItems.
	 */
	List<? extends ITestTreeItem> getChildTreeItemsWithParameters();
	
	/**
	 * Retrieve a title which will be used to label the tree item in the model
	 * tree viewer. The implementation may apply further styling to reflect
	 * the state of the underlying model component. This could for example be
	 * a name that has edits in progress which may not be instantiated or an
	 * indication of current resolution errors.
	 * 
	 * @return A (non-null) String value.
	 */
	String getTreeTitle();

}
