/*
 * Holds the outcome of one test API run: an overall status, a separate clause status, exception
 * details, a message and stack trace, an iteration index, a failure behaviour and two reinvoke
 * flags. Callers pick a constructor to set the statuses and fill the rest through setters.
 * fromPortable and toPortable move all eleven fields through the portable serializer under fixed
 * numeric keys. Enums travel as their names, keys 1 to 7 as attributes and keys 10 to 13 as
 * elements. Both statuses must be non-null before toPortable runs, because it calls name() on
 * them.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.TestApiExecutionStatus;

public class TestApiExecutionResultImpl implements ITestApiExecutionResult, IPortable {

	// Fields
	private TestApiExecutionStatus testApiExecutionStatus;
	/**
	 * Left null by the no-argument constructor. The one-argument constructor sets it to
	 * NOT_APPLICABLE.
	 */
	private TestApiExecutionStatus clauseExecutionStatus;
	private String exceptionType;
	private String exceptionClassName;
	private String clauseName;
	private boolean reinvokeAfterClauseExecution;
	private boolean reinvokeIfPopped;
	private String message;
	private String stackTrace;
	/**
	 * Starts at -1, the same default that fromPortable and toPortable use for key 5, so an index
	 * that was never set reads back as -1.
	 */
	private int iterationIndex = -1;
	private FailureBehaviour failureBehaviour;

	/**
	 * TestApiInvocationResultImpl passes this tag when it reads its nested result back through
	 * getPortable.
	 */
	public static final String PORTABLE_TAG = "apiExecResult";

	public TestApiExecutionResultImpl() {
		// default constructor
	}

	/**
	 * Sets the clause status to NOT_APPLICABLE rather than leaving it null, so a result built this
	 * way can go straight to toPortable.
	 */
	public TestApiExecutionResultImpl(TestApiExecutionStatus testApiExecutionStatus) {
		this();
		this.testApiExecutionStatus = testApiExecutionStatus;
		this.clauseExecutionStatus = TestApiExecutionStatus.NOT_APPLICABLE;
	}

	/**
	 * The second argument becomes the clause status, whatever its parameter name says.
	 */
	public TestApiExecutionResultImpl(TestApiExecutionStatus testApiExecutionStatus, TestApiExecutionStatus subTestStepSetExecutionStatus) {
		this();
		this.testApiExecutionStatus = testApiExecutionStatus;
		this.clauseExecutionStatus = subTestStepSetExecutionStatus;
	}

	@Override
	public String getClauseName() {
		return clauseName;
	}

	@Override
	public void setClauseName(String name) {
		this.clauseName = name;
	}

	@Override
	public TestApiExecutionStatus getClauseExecutionStatus() {
		return clauseExecutionStatus;
	}

	@Override
	public void setClauseExecutionStatus(TestApiExecutionStatus executionStatus) {
		this.clauseExecutionStatus = executionStatus;
	}

	@Override
	public TestApiExecutionStatus getTestApiExecutionStatus() {
		return testApiExecutionStatus;
	}

	@Override
	public void setTestApiExecutionStatus(TestApiExecutionStatus executionStatus) {
		this.testApiExecutionStatus = executionStatus;
	}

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
	public void setReinvokeAfterClauseExecution(boolean reinvoke) {
		reinvokeAfterClauseExecution = reinvoke;
	}

	@Override
	public boolean getReinvokeAfterClauseExecution() {
		return this.reinvokeAfterClauseExecution;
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
	public int getIterationIndex() {
		return iterationIndex;
	}

	@Override
	public void setIterationIndex(int index) {
		this.iterationIndex = index;
	}

	@Override
	public String getStackTrace() {
		return this.stackTrace;
	}

	@Override
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	@Override
	public FailureBehaviour getFailureBehaviour() {
		return this.failureBehaviour;
	}

	@Override
	public void setFailureBehaviour(FailureBehaviour failureBehaviour) {
		this.failureBehaviour = failureBehaviour;
	}

	@Override
	public void setReinvokeIfPopped(boolean reinvoke) {
		reinvokeIfPopped = reinvoke;
	}

	@Override
	public boolean getReinvokeIfPopped() {
		return this.reinvokeIfPopped;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// A missing attribute falls back to the name of SUCCEEDED, the same default toPortable
		// declares. valueOf throws IllegalArgumentException for any stored name that is not a
		// constant of TestApiExecutionStatus.
		testApiExecutionStatus = TestApiExecutionStatus.valueOf(serializer.getString(1, "status", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));
		clauseExecutionStatus = TestApiExecutionStatus.valueOf(serializer.getString(2, "clauseStatus", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));
		clauseName = serializer.getString(3, "clauseName", FieldPlacement.AsAttribute, null);
		reinvokeAfterClauseExecution = serializer.getBoolean(4, "reinvoke", FieldPlacement.AsAttribute, Boolean.FALSE);
		iterationIndex = serializer.getInt(5, "iteration", FieldPlacement.AsAttribute, -1);
		// Read as a plain string first, because Enum.valueOf throws NullPointerException on null.
		// An absent value therefore stays a null failureBehaviour.
		String failureBehaviourString = serializer.getString(6, "failureBehaviour", FieldPlacement.AsAttribute, null);
		failureBehaviour = failureBehaviourString == null ? null : FailureBehaviour.valueOf(failureBehaviourString);
		reinvokeIfPopped = serializer.getBoolean(7, "reinvokeIfPopped", FieldPlacement.AsAttribute, Boolean.FALSE);
		// The free-text fields switch from attributes to elements. Each one must be read under the
		// same key, name and placement that toPortable writes, or it comes back as null.
		message = serializer.getString(10, "message", FieldPlacement.AsElement, null);
		exceptionType = serializer.getString(11, "exceptionType", FieldPlacement.AsElement, null);
		exceptionClassName = serializer.getString(12, "exceptionClass", FieldPlacement.AsElement, null);
		stackTrace = serializer.getString(13, "stackTrace", FieldPlacement.AsElement, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Throws NullPointerException if either status is still null, for example after the
		// no-argument constructor with no setter call.
		serializer.put(testApiExecutionStatus.name(), 1, "status", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name());
		serializer.put(clauseExecutionStatus.name(), 2, "clauseStatus", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name());
		serializer.put(clauseName, 3, "clauseName", FieldPlacement.AsAttribute, null);
		serializer.put(reinvokeAfterClauseExecution, 4, "reinvoke", FieldPlacement.AsAttribute, false);
		serializer.put(iterationIndex, 5, "iteration", FieldPlacement.AsAttribute, -1);
		// Mirrors the null guard in fromPortable, so a null failure behaviour is written as null
		// and not dereferenced.
		serializer.put(failureBehaviour == null ? null : failureBehaviour.name(), 6, "failureBehaviour", FieldPlacement.AsAttribute, null);
		serializer.put(reinvokeIfPopped, 7, "reinvokeIfPopped", FieldPlacement.AsAttribute, false);
		serializer.put(message, 10, "message", FieldPlacement.AsElement, null);
		serializer.put(exceptionType, 11, "exceptionType", FieldPlacement.AsElement, null);
		serializer.put(exceptionClassName, 12, "exceptionClass", FieldPlacement.AsElement, null);
		serializer.put(stackTrace, 13, "stackTrace", FieldPlacement.AsElement, null);
	}

	@Override
	public String toString() {
		// Each null field is left out of the text. failureBehaviour and reinvokeIfPopped are never
		// printed, while the primitives are always printed.
		return "TestApiExecutionResultImpl [" + (testApiExecutionStatus != null ? "testApiExecutionStatus=" + testApiExecutionStatus + ", " : "")
				+ (clauseExecutionStatus != null ? "clauseExecutionStatus=" + clauseExecutionStatus + ", " : "")
				+ (exceptionType != null ? "exceptionType=" + exceptionType + ", " : "")
				+ (exceptionClassName != null ? "exceptionClassName=" + exceptionClassName + ", " : "")
				+ (clauseName != null ? "clauseName=" + clauseName + ", " : "") + "reinvokeAfterClauseExecution=" + reinvokeAfterClauseExecution + ", "
				+ (message != null ? "message=" + message + ", " : "") + (stackTrace != null ? "stackTrace=" + stackTrace + ", " : "")
				+ "iterationIndex=" + iterationIndex + "]";
	}
}
