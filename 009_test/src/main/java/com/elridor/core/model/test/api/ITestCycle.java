/*
 * A configuration variable with a folder name, serialized under "testCycle".
 */
package com.elridor.core.model.test.api;

public interface ITestCycle extends IConfigurationVariable {

	String PORTABLE_TAG = "testCycle";
	
	String getFolderName();
	
	void setFolderName(String folderName);
	
}
