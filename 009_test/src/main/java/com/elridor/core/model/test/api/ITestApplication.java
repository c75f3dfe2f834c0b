/*
 * A project configuration item that owns a list of application versions, replaceable whole or
 * edited one version at a time.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface ITestApplication extends ITestProjectConfigurationItem {

	List<ITestApplicationVersion> getTestApplicationVersions();
	
	void setTestApplicationVersions(List<ITestApplicationVersion> testApplicationVersions);
	
	void addTestApplicationVersion(ITestApplicationVersion testApplicationVersion);
	
	void removeTestApplicationVersion(ITestApplicationVersion testApplicationVersion);
	
}
