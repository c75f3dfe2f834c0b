/*
 * Invokes a test function by id with a list of arguments and returns its value. It can fail with
 * InterruptedException or ValueResolutionFailure.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;

import java.util.List;

public interface ITestFunctionInvoker {
    IValue invokeFunctionCall(IIdentifier functionId, List<IArgument> argumentTypes) throws  InterruptedException, ValueResolutionFailure;
}
