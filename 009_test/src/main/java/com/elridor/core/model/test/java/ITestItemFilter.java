package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.ITestItem;

/**
 * Predicate over test items. Implementations decide which items match.
 */
public interface ITestItemFilter
{
	/** Return true if the filter matches this test item. */
	public boolean apply(ITestItem testItem);
}
