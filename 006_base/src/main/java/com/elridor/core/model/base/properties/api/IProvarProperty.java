/*
 * Names a property and the environment variable and command-line argument that can supply it.
 */
package com.elridor.core.model.base.properties.api;

public interface IProvarProperty {
	
	public String getPropertyName();
	public String getEnvVariableName();
	public String getCommandLineArgName();
}
