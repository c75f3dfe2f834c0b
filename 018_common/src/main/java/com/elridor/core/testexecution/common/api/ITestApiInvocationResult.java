/*
 * Carries the outcome of one Test API invocation as a portable value: the run id, the execution
 * result, the current stack level, and collections of value deltas and stack deltas.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.testapi.ITestApiExecutionResult;

import java.util.Collection;

public interface ITestApiInvocationResult extends IPortable {
    int getRunId();
    ITestApiExecutionResult getTestExecutionResult();
    int getCurrentStackLevel();
    Collection<IValue> getValueDeltas();
    Collection<IStackDelta> getStackDeltas();
}
