package com.elridor.core.model.test.api;

/**
 * Objects that can reference a {@link ITestProject}.
 */
public interface IHasTestProject {

	/**
	 * Extended by ITestItem and IConnectionClass, so both can reach their project.
	 */
	ITestProject getTestProject();
	
	void setTestProject(ITestProject testProject);
	
}
