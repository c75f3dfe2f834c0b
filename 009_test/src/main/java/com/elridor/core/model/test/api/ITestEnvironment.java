/*
 * A project configuration item whose only addition is the portable tag "testVariable".
 */
package com.elridor.core.model.test.api;

public interface ITestEnvironment extends ITestProjectConfigurationItem {

	String PORTABLE_TAG = "testVariable";
	
}
