package com.elridor.core.model.test.api;

import java.util.List;

/**
 * If hasChildTestItems is true, getChildTestItems must hold at least one entry. The list is never
 * null.
 */
public interface IHasChildTestItems {

	/**
	 * @return true if the object has child {@link ITestItem}s, false otherwise
	 */
	boolean hasChildTestItems();
	
	/**
	 * Return the non-null child {@link ITestItem}s for this object.
	 * If hasChildTestItems returns true then the list should contain at least one entry.
	 * 
	 */
	List<? extends ITestItem> getChildTestItems();
	
	/**
	 * Add a child test item to this object.
	 */
	void addChildTestItem(ITestItem testItem);
	
}
