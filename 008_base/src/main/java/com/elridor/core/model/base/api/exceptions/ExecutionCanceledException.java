/*
 * An empty subtype of Error, so catch blocks written for Exception do not catch it.
 */
package com.elridor.core.model.base.api.exceptions;

public class ExecutionCanceledException extends Error {}
