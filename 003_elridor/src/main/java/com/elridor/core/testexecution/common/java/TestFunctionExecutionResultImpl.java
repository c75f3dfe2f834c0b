/*
 * Holds the outcome of one test function run: either a return value or the type, class name,
 * message and stack trace of an exception. Each field has a plain getter and setter, and the
 * IPortable methods move all five fields to and from a serializer.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ITestFunctionExecutionResult;

public class TestFunctionExecutionResultImpl implements ITestFunctionExecutionResult, IPortable {
	
	public static final String PORTABLE_TAG = "funcExecResult";

    private IValue returnValue;
    private String exceptionType;
    private String exceptionClassName;
    private String message;
    private String stackTrace;

    @Override
	public String getExceptionType() {
        return this.exceptionType;
    }

	@Override
	public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

	@Override
	public String getExceptionClassName() {
        return this.exceptionClassName;
    }

	@Override
	public void setExceptionClassName(String className) {
        this.exceptionClassName = className;
    }

	@Override
	public String getMessage() {
        return this.message;
    }

	@Override
	public void setMessage(String message) {
        this.message = message;
    }

	@Override
	public String getStackTrace() {
        return this.stackTrace;
    }

	@Override
	public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
	
	//region IPortable Implementation
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Fields are read under the same numbers (1 to 5) and names that toPortable writes. A
		// change to a number, name or placement on one side must be mirrored on the other, or
		// values written earlier will not be read back.
		this.returnValue = (IValue) serializer.get(1, "return", FieldPlacement.AsElement, null, "class");
		this.message = serializer.getString(2, "message", FieldPlacement.AsElement, null);
		this.exceptionType = serializer.getString(3, "exceptionType", FieldPlacement.AsElement, null);
		this.exceptionClassName = serializer.getString(4, "exceptionClass", FieldPlacement.AsElement, null);
		this.stackTrace = serializer.getString(5, "stackTrace", FieldPlacement.AsElement, null);

		// Returns this same instance, filled in place, rather than a new object.
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer) {
		// The return value is written with the same extra "class" argument that fromPortable
		// passes when reading it, so the two calls stay symmetric.
		serializer.put(this.returnValue, 1, "return", FieldPlacement.AsElement, null, "class");
		serializer.put(this.message, 2, "message", FieldPlacement.AsElement, null);
		serializer.put(this.exceptionType, 3, "exceptionType", FieldPlacement.AsElement, null);
		serializer.put(this.exceptionClassName, 4, "exceptionClass", FieldPlacement.AsElement, null);
		serializer.put(this.stackTrace, 5, "stackTrace", FieldPlacement.AsElement, null);
	}
	
	//endregion

	@Override
	public IValue getReturnValue() {
		
		return this.returnValue;
	}

	@Override
	public void setReturnValue(IValue value) {
		
		this.returnValue = value;
	}
}
