/*
 * A unit of work run with a runtime configuration and an execution context. It may throw any
 * exception.
 */
package com.elridor.core.model.base.api;

public interface IExecutable {
    void run(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext) throws Exception;
}
