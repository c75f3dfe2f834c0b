/*
 * Read and write access to a schema name, kept as a string.
 */
package com.elridor.core.connection.jdbc;

public interface IHasSchema {
	
	public String getSchema() ;
	public void setSchema(String value) ;
	
}
