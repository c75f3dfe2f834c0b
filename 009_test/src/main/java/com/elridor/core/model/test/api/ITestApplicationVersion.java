/*
 * A project configuration item listing plugin requirements for one application version,
 * replaceable whole or edited one requirement at a time.
 */
package com.elridor.core.model.test.api;

import java.util.List;

public interface ITestApplicationVersion extends ITestProjectConfigurationItem {

	List<ITestPluginRequirement> getTestPluginRequirements();
	
	void setTestPluginRequirements(List<ITestPluginRequirement> testPluginRequirements);
	
	void addTestPluginRequirement(ITestPluginRequirement testPluginRequirement);
	
	void removeTestPluginRequirement(ITestPluginRequirement testPluginRequirement);
	
}
