package com.elridor.core.model.base.api.resolvable;

import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IVariableValuePathFilter;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;

import java.util.List;

/**
 * The interface for an object that provides contextual environment support to the {@link IResolvableValue}.
 */
public interface IValueResolutionContext {

    /**
     * Invokes a call to a function indicated by the identifier.
     *
     * @param identifier identifier of the function to be invoked
     * @param arguments  list of arguments
     * @return result of the function call
     */
    IValue invokeFunctionCall(IIdentifier identifier, List<IArgument> arguments)
            throws InterruptedException, ValueResolutionFailure;

    /**
     *
     * @return the updateSeq which is currently active within this context
     */
    public int getCurrentUpdatedSeq();

    /**
     * @param currentUpdatedSeq updateSeq which is currently active within this context
     */
    public void setCurrentUpdatedSeq(int currentUpdatedSeq);

    /**
     * Resolves the given value within this context.
     *
     * @param value value to resolve
     * @return the resolved value
     * @throws ValueResolutionFailure
     * @throws InterruptedException
     */
    public IValue resolveValue(IValue value) throws ValueResolutionFailure, InterruptedException;

    /**
     * @param value    value to be transformed
     * @return transformed value
     */
    IValue makePortableValue(Object value);

    /**
     * @param path        path value uses to reference file being parsed
     * @param absoluteOnly true if only an absolute path is allowed
     * @return list of {@link IValue}s
     */
    List<IValue> parseTemplateFile(IResolvableValue resolvableValue, String path, boolean absoluteOnly) throws ValueResolutionFailure;

    /**
     * Returns the variable with the given name.
     *
     * @param name    of a variable to get
     * @return the value of the variable
     * @throws IllegalArgumentException
     */
    Object getVariable(String name) throws IllegalArgumentException;

    /**
     * @param gettable
     * @param field
     * @return Value of a field with the given name from the parent object
     * @throws ValueResolutionFailure
     * @throws InterruptedException
     */
     public Object getField(IResolvableValue resolvableValue, Object gettable, String field) throws ValueResolutionFailure, InterruptedException;

    /**
     * Returns a string representation of the null literal used in evaluation.
     */
    public String getNullEvaluationString();

    /**
     * Returns a string representation of null for display.
     */
    public String getNullDisplayString();

    /**
     * Returns the String representation of a given value.
     *
     * @param attribute to convert to string
     *
     * @return String representation of the attribute value
     */
    public String asString(IValue attribute);

    /**
     * Applies the filter flt to value on behalf of resolvableValue. isRecoverable is passed
     * through to the implementation. Callers must handle both ValueResolutionFailure and
     * InterruptedException.
     */
    public Object applyFilter(IResolvableValue resolvableValue, Object value, IVariableValuePathFilter flt,
        boolean isRecoverable) throws ValueResolutionFailure, InterruptedException;

    /**
     * Typed as Object, so callers must check or cast the runtime type themselves.
     */
    public Object getCurrentContextObject();
}
