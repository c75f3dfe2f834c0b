/*
 * Combines the naming, title, documentation, portability and parameter contracts for a test
 * method.
 */
package com.elridor.core.model.base.api;

public interface ITestMethod extends 
	INamed, ITitled, IDocumented, 
	IPortable, IHasParameters {
	
	public static final String PORTABLE_TAG = "testMethod";

}
