/*
 * The contract for the state and services used while resolving values. It covers an
 * update-sequence counter, a value provider, an opaque function manager, function invocation,
 * template parsing, variable and field lookup, path filtering, a context-object stack, the strings
 * used to evaluate and display null, and logging hooks for arithmetic, relational, logical,
 * function-call and list-filtering steps.
 */
package com.elridor.core.model.base.api.resolvable;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueProvider;
import com.elridor.core.model.base.api.IVariableValuePathFilter;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;

import java.util.List;

/**
 * Suppresses unused-return-value warnings for the whole interface, so callers may ignore returned
 * values.
 */
@SuppressWarnings("UnusedReturnValue")
public interface IValueResolutionContext {
    int getCurrentUpdatedSeq();

    void setCurrentUpdatedSeq(int updateSeq);

    void setValueProvider(IValueProvider valueProvider);

    IValueProvider getValueProvider();

    void setTestFunctionManager(Object testFunctionManager);

    Object getTestFunctionManager();

    boolean isNormaliseStrings();

    /**
     * Like most of the resolution methods here, this declares InterruptedException, so callers
     * must handle interruption as well as ValueResolutionFailure.
     */
    IValue invokeFunctionCall(IIdentifier functionBindingIdentifier, List<IArgument> servicesInfo) throws InterruptedException, ValueResolutionFailure;

    IValue resolveValue(IValue approxValue) throws ValueResolutionFailure, InterruptedException;

    IValue makePortableValue(Object value);

    List<IValue> parseTemplateFile(IResolvableValue errTarget, String templateFile, boolean requireTemplateFile) throws ValueResolutionFailure;

    /**
     * Lists IllegalArgumentException even though it is unchecked, so callers are not forced to
     * catch it.
     */
    Object getVariable(String varName) throws IllegalArgumentException;

    Object getField(IResolvableValue errTarget, Object object, String fieldName) throws ValueResolutionFailure, InterruptedException;

    String getNullEvaluationString();

    String getNullDisplayString();

    Object applyFilter(IResolvableValue errTarget, Object object, IVariableValuePathFilter filter, boolean isAsserting, boolean asFieldSelection) throws ValueResolutionFailure, InterruptedException;

    /**
     * The same operation as the overload above, with an extra integer ordinal for the filter
     * operation.
     */
    Object applyFilter(int filterOperationOrdinal, IResolvableValue errTarget, Object object, IVariableValuePathFilter filter, boolean isAsserting, boolean asFieldSelection) throws ValueResolutionFailure, InterruptedException;

    Object getCurrentContextObject();

    String asString(IValue obj);

    /**
     * resetContextStack clears the context-object stack, and pushContextObject adds to it.
     */
    void resetContextStack();

    void setEnumValues(List<String> filterEnumValues);

    void pushContextObject(IValue filter);

    void logArithmetic(String description);

    void logRelational(String description);

    void logLogical(String description);

    void logFunctionCall(String description);

    void logListFiltering(String description);
}
