package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.model.base.api.IHasArguments;
import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasOutputArguments;
import com.elridor.core.model.base.api.IHasOutputParameters;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTagReferences;
import com.elridor.core.model.base.api.IHasTestCaseVisibility;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.base.api.ValuePathAndValidationMarker;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

/**
 * A test case is at once a test item, a file and an item container. It therefore sits in the
 * folder tree and is also the target that ITestCaseCall points to.
 */
public interface ITestCase extends IHasId, IHasName, IHasTitle, IHasDocumentation, ITestItem, ITestFile, ITestItemContainer, IHasLifeCycleSteps, IHasTestApplicationName, IHasParameterValueSources, IWithPropertyChangeSupport, IHasParameters, IHasArguments, IHasTestCaseVisibility, IHasOutputParameters, IHasOutputArguments, IHasTagReferences, IPortable {
	
	/**
	 * This registry id is separate from the id that comes from IHasId. ITestCaseCall refers to a
	 * case through an IIdentifier of the same kind.
	 */
	IIdentifier getTestCaseRegistryId();
	
	void setTestCaseRegistryId(IIdentifier testCaseRegistryId);
	
	String getTestCaseCallTitle();
	
	void setTestCaseCallTitle(String testCaseCallTitle);
	
	FailureBehaviour getFailureBehaviour();
	
	void setFailureBehaviour(FailureBehaviour failureBehaviour);
	
	List<ValuePathAndValidationMarker> getAllTestItemPathAndValidationMarkers();
	
	/**
	 * @return the non-null list of test steps
	 */
	List<ITestStep> getTestSteps();
	
	/**
	 * @return true if this test case is used as a setup / open test case, false otherwise
	 */
	boolean isSetupTestCase();
	
	/**
	 * Setup and teardown are separate flags, and nothing here prevents both being true.
	 */
	void setSetupTestCase(boolean setupTestCase);
	
	/**
	 * @return true if this test case is used as a tear-down / close test case, false otherwise
	 */
	boolean isTeardownTestCase();
	
	void setTeardownTestCase(boolean tearDownTestCase);
	
	/**
	 * Child lookup uses the int id from ITestItem.getTestItemId, not the IHasId id.
	 */
	void checkTestItemIds();
	
	String getAbsoluteFilePath();
	
	void setAbsoluteFilePath(String absoluteFilePath);
	
	ITestItem getChildTestItemWithTestItemId(int testItemId);
	
	void invokeChildTestStep(ITestStep testStep);
	
	/**
	 * @return the modification stamp of the test case
	 */
	long getModificationStamp();
	
	/**
	 * Set the modification stamp of the test case
	 * @param modificationStamp the new modification stamp
	 */
	void setModificationStamp(long modificationStamp);

}
