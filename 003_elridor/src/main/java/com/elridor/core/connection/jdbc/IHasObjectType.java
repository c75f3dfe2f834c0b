/*
 * Read and write access to an object type, kept as a string.
 */
package com.elridor.core.connection.jdbc;

public interface IHasObjectType {
	
	public String getObjectType() ;
	public void setObjectType(String value) ;
	
}
