/*
 * Like IExecutable, but the run produces a typed result of type T.
 */
package com.elridor.core.model.base.api;

public interface IExecutableWithResult<T> {
    T run(IRuntimeConfiguration runtimeConfiguration, IExecutionContext executionContext) throws Exception;

}
