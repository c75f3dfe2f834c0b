/*
 * Mutable, ordered holder of test items. Because the getter returns a wildcard list, new items
 * must go through the add methods rather than the returned list.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.ITestTreeItem;

import java.util.List;

/**
 * Objects that contain {@link ITestItem}s.
 *
 */
public interface ITestItemContainer extends ITestTreeItem {
	
	List<? extends ITestItem> getTestItems();
	
	void setTestItems(List<? extends ITestItem> testItems);
	
	void addTestItem(ITestItem testItem);

	void addTestItem(int index, ITestItem testItem);

	void removeTestItem(ITestItem testItem);
	
}
