/*
 * Checked exception with no message, thrown when looking up connection details returns null.
 */
package com.elridor.core.connection.api;

public class ConnectionDetailsNotFoundException extends Exception
{

}
