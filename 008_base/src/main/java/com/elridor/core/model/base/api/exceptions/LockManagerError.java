/*
 * An empty unchecked RuntimeException subtype that has only the default constructor.
 */
package com.elridor.core.model.base.api.exceptions;

public class LockManagerError extends RuntimeException {}
