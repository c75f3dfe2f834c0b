/*
 * A configuration item that names a required test plugin and has a shared flag. It also holds a
 * list of name-value configuration settings, replaceable whole or edited one at a time.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.INamedValue;

import java.util.List;

public interface ITestPluginRequirement extends ITestProjectConfigurationItem {

	String getTestPluginName();
	
	void setTestPluginName(String testPluginName);
	
	boolean getShared();
	
	void setShared(boolean shared);

	List<INamedValue> getConfigurationSettings();
	
	void setConfigurationSettings(List<INamedValue> configurationSettings);
	
	void addConfigurationSetting(INamedValue configurationSetting);
	
	void removeConfigurationSetting(INamedValue configurationSetting);
	
}
