package com.elridor.core.model.test.api;

/** 
 * Apply to {@link IApiCall}, {@link ITestCaseCall} and {@link IParameterValueSource} 
 */
public interface IHasTestItem {
	
	/**
	 * @return the test item with which this object is associated or null.
	 */
	ITestItem getTestItem();
	
	/**
	 * Pairs with getTestItem, which returns null when no item is associated.
	 */
	void setTestItem(ITestItem testItem);

}
