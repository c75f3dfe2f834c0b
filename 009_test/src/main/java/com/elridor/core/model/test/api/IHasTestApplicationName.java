package com.elridor.core.model.test.api;

/** 
 * Apply to {@link IApiCall}, {@link ITestCaseCall}, {@link IParameterValueSource} and {@link ITestCase} 
 */
interface IHasTestApplicationName {
	
	/**
	 * @return the name of the test application or environment variable that defines the test application.
	 */
	String getTestApplicationName();
	
	/**
	 * Sets the name of the test application or environment variable that defines the test application. For
	 * application variables supply a valid (non-blank) application variable name otherwise a valid application
	 * name.
	 */
	void setTestApplicationName(String testApplicationName);
	
}
