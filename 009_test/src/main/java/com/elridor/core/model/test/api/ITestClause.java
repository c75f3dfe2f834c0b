package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

import java.util.List;

/**
 * A clause holds its own test steps and is also an item within its parent.
 */
public interface ITestClause extends IHasName, ITestItemContainer, IWithPropertyChangeSupport, ITestItem {
	
	/**
	 * @return the non-null list of test steps
	 */
	List<ITestStep> getTestSteps();
	
}
