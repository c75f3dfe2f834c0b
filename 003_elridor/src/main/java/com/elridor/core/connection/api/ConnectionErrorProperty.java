/*
 * Keys whose brace-wrapped names ConnectionException replaces in error text.
 */
package com.elridor.core.connection.api;

public enum ConnectionErrorProperty
{
	PROVAR_DOCUMENTATION_BASEURL;
}
