package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * Interface supporting test method types for IHasTestMethods objects
 * 
 *
 */
public interface ITestMethod extends IHasName, IHasTitle, IHasDocumentation, IPortable, IHasParameters {
	
	/**
	 * Tag for the portable form of a test method; keep it stable for stored content.
	 */
	String PORTABLE_TAG="testMethod";
	
	/**
	 * Get the api call title expression
	 * @return the api call title expression
	 */
	String getApiCallTitleExpression();
	
}
