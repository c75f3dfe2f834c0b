/*
 * Declares two join operations that take the runtime configuration and execution context, for work
 * running on either a plain Thread or a Future.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IExecutionContext;
import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.util.concurrent.Future;

public interface IExecutionThreadJoiner 
{
    public void join(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, Thread thread);    
    public void join(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext, Future<?> future);    
}
