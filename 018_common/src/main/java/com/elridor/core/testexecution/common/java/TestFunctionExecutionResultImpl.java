/*
 * Holds the outcome of one test function call, either a return value or the details of a thrown
 * exception as strings, and converts it to and from a portable form. toPortable writes the five
 * fields under indexes 1 to 5. fromPortable reads them back under the same indexes, names and
 * placement, so the two methods must change together.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ITestFunctionExecutionResult;

public class TestFunctionExecutionResultImpl implements ITestFunctionExecutionResult, IPortable
{
    public static final String PORTABLE_TAG = "funcExecResult";

    private IValue returnValue;
    private String exceptionType;
    private String exceptionClassName;
    private String message;
    private String stackTrace;

    @Override
    public String getExceptionType() {
        return exceptionType;
    }

    @Override
    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    @Override
    public String getExceptionClassName() {
        return exceptionClassName;
    }

    @Override
    public void setExceptionClassName(String className) {
        this.exceptionClassName = className;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // Overwrites every field of this instance, including values set earlier, and returns this
        // same object rather than a new one.
        this.returnValue = (IValue) serializer.get(1, "return", IPortable.FieldPlacement.AsElement, null, "class");
        this.message = serializer.getString(2, "message", IPortable.FieldPlacement.AsElement, null);
        this.exceptionType = serializer.getString(3, "exceptionType", IPortable.FieldPlacement.AsElement, null);
        this.exceptionClassName = serializer.getString(4, "exceptionClass", IPortable.FieldPlacement.AsElement, null);
        this.stackTrace = serializer.getString(5, "stackTrace", IPortable.FieldPlacement.AsElement, null);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        // Only the return value is written with the extra "class" argument, which the matching get
        // in fromPortable also passes, unlike the four string fields.
        serializer.put(this.returnValue, 1, "return", IPortable.FieldPlacement.AsElement, null, "class");
        serializer.put(this.message, 2, "message", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.exceptionType, 3, "exceptionType", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.exceptionClassName, 4, "exceptionClass", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.stackTrace, 5, "stackTrace", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public IValue getReturnValue() {
        return this.returnValue;
    }

    @Override
    public void setReturnValue(IValue value) {
        this.returnValue = value;
    }
}
