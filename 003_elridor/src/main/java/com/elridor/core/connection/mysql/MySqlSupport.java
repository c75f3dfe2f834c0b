/*
 * Declares an empty class with no fields or methods.
 */
package com.elridor.core.connection.mysql;

public class MySqlSupport {}
