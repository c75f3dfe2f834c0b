/*
 * Holds the string keys that name a database connection's user, schema, password, port and host
 * settings.
 */
package com.elridor.core.connection;

/**
 * Constants for DB Connections. 
 */
public class DBConstants {
  public static final String DB_USER = "user";
  public static final String SCHEMA_NAME = "schemaName";
  public static final String PASSWORD = "password";
  public static final String PORT = "port";
  public static final String HOST_NAME = "hostName";
}
