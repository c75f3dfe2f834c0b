/*
 * A titled, portable test step that refers to a test case both by registry identifier and by path.
 * It also carries its own parameter value sources and output arguments.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

public interface ITestCaseCall extends ITestStep, IHasTitle, IPortable, IHasParameterValueSources, IHasOutputArguments {

	/**
	 * @return the API registry identifier for this Test case
	 */
	IIdentifier getTestCaseRegistryId();

	void setTestCaseRegistryId(IIdentifier testCaseRegistryId);
	
	void fireTitlePropertyChange(String title);
	
	String getTestCasePath();
	
	void setTestCasePath(String testCasePath);
	
}
