/*
 * Declares the services a value resolver calls while it evaluates values: calling functions,
 * looking up variables and fields, filtering lists, parsing template files, turning values into
 * strings and keeping a stack of context objects that can be pushed and reset. It also holds
 * shared state for a resolution run: a current update sequence number, a value provider, an
 * untyped function manager, enum values and the null display strings. Logging hooks record each
 * kind of operation as it happens. One of the two applyFilter overloads also takes a count of rows
 * already tested.
 */
package com.elridor.core.model.base.api.resolvable;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueProvider;
import com.elridor.core.model.base.api.IVariableValuePathFilter;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;

import java.util.List;

public interface IValueResolutionContext {
    int getCurrentUpdatedSeq();
    void setCurrentUpdatedSeq(int updatedSeq);

    void setValueProvider(IValueProvider valueProvider);
    IValueProvider getValueProvider();

    /**
     * The manager is typed as Object, so whoever reads it back through getTestFunctionManager has
     * to cast it.
     */
    void setTestFunctionManager(Object resolver);
    Object getTestFunctionManager();

    boolean isNormaliseStrings();

    IValue invokeFunctionCall(
        final IIdentifier qname,
        final List<IArgument> args) throws InterruptedException, ValueResolutionFailure;
    IValue resolveValue(final IValue value) throws ValueResolutionFailure, InterruptedException;
    IValue makePortableValue(final Object value);
    List<IValue> parseTemplateFile(
        final IResolvableValue sourceResolvable,
        final String templateFile,
        boolean compileExpressions) throws ValueResolutionFailure;
    /**
     * IllegalArgumentException is unchecked, so this throws clause documents a possible failure
     * for a bad key but does not force callers to catch it.
     */
    Object getVariable(String key) throws IllegalArgumentException;
    Object getField(IResolvableValue resolvable, Object value, String fieldName)
        throws ValueResolutionFailure, InterruptedException;
    String getNullEvaluationString();
    String getNullDisplayString();
    Object applyFilter(
        IResolvableValue resolvable,
        Object sourceValue,
        IVariableValuePathFilter filter,
        boolean strict,
        boolean stopAfterFirstMatch) throws ValueResolutionFailure, InterruptedException;
    /**
     * Takes the number of rows already tested as well.
     */
    Object applyFilter(
        int alreadyTestedRowCount,
        IResolvableValue resolvable,
        Object sourceValue,
        IVariableValuePathFilter filter,
        boolean strict,
        boolean stopAfterFirstMatch) throws ValueResolutionFailure, InterruptedException;
    Object getCurrentContextObject();
    String asString(final IValue value);
    void resetContextStack();
    void setEnumValues(List<String> enumValues);
    void pushContextObject(IValue value);
    
    // Logging breadcrumbs...
    void logArithmetic(String label);
    void logRelational(String label);
    void logLogical(String label);
    void logFunctionCall(String label);
    void logListFiltering(String label);
    
    boolean isPasswordVariable(String name);
}
