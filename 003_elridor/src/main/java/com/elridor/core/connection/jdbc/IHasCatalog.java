/*
 * Read and write access to a catalog name, kept as a string.
 */
package com.elridor.core.connection.jdbc;

public interface IHasCatalog {
	
	public String getCatalog() ;
	public void setCatalog(String value) ;
	
}
