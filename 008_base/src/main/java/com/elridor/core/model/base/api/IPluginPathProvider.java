/*
 * Finds a plugin's path and version by plugin name; the version lookup may throw.
 */
package com.elridor.core.model.base.api;

public interface IPluginPathProvider {
	String getPluginPath(String pluginName);
	String getPluginVersion(String pluginName) throws Exception;
}
