/*
 * Checked exception thrown when no registered provider accepts the given connection details.
 */
package com.elridor.core.connection.api;

public class NoProviderException extends Exception
{

}
