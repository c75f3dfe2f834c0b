/*
 * Gives access to the web service connection that an object holds.
 */
package com.elridor.core.connection.webservice;

public interface IHasWebServiceConnection {

  WebServiceConnection getWebServiceConnection();

}
