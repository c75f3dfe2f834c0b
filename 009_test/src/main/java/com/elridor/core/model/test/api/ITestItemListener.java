/*
 * Receives test item additions, updates and removals; a removal also names the container involved.
 */
package com.elridor.core.model.test.api;

public interface ITestItemListener {
	
	void testItemAdded(ITestItem testItem);

	void testItemRemoved(ITestItemContainer testItemContainer, ITestItem testItem);
	
	void testItemUpdated(ITestItem testItem);
	
}
