/*
 * Callback that receives an exception raised while a task runs, along with the configuration,
 * context and task name, and returns a boolean.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

public interface IExecutionExceptionHandler
{
	public boolean handleExecutionException(IRuntimeConfiguration runtimeConfiguration, IExecutionContext forExecutionContext, String taskName, Throwable executionException);
}
