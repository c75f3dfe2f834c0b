package com.elridor.core.model.base.api.resolvable;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;

/**
 * An object whose value is resolvable using a run-time context during test execution.
 */
public interface IResolvableValue {

    /**
     * Resolves this value in the given run time context.
     *
     * @param context
     *            run time context to resolve the values/variables with
     * @return the resolved value
     * @throws ValueResolutionFailure
     *             if the value cannot be resolved
     * @throws InterruptedException
     *             if the resolution is interrupted
     */
    IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException;

}
