/*
 * A named, titled, portable plugin linked to a test execution container, held both as a descriptor
 * and as an identifier, along with a relative classpath root.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.serialization.api.IPortable;

public interface ITestPlugin extends IHasName, IHasTitle, IPortable {

	/**
	 * Portable tag that names this type when it is serialized.
	 */
	public static final String PORTABLE_TAG = "testPlugin";
	
	ITestExecutionContainerDescriptor getTestExecutionContainerDescriptor();
	
	void setTestExecutionContainerDescriptor(ITestExecutionContainerDescriptor testExecutionContainerDescriptor);
	
	String getRelativeClasspathRoot();
	
	void setRelativeClasspathRoot(String relativeClasspathRoot);
	
	IIdentifier getTestExecutionContainerId();
	
	void setTestExecutionContainerId(IIdentifier testExecutionContainerId);
	
}
