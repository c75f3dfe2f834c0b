/*
 * Enum tying each constant to the string property name held in its public final propName field.
 */
package com.elridor.core.model.api.api;

public enum ApiModelProperties
{
	CONNECTION_CHILDREN("connectionChildren");
	
	public final String propName;
	
	private ApiModelProperties(String propName)
	{
		this.propName = propName;
	}
}
