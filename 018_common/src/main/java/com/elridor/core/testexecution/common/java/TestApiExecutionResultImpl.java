/*
 * Holds the outcome of running a test api method and its clause: a method status, a clause status,
 * exception details, a message, a stack trace, an iteration index, a failure behaviour and two
 * reinvoke flags, each set through plain accessors. toPortable and fromPortable write and read the
 * same keyed, named fields, short values as attributes under keys 1 to 7 and longer text as
 * elements under keys 10 to 13, so a result written by one can be rebuilt by the other. toString
 * gives a one-line summary that leaves out null fields.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.FailureBehaviour;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testapi.TestApiExecutionStatus;

/**
 * Default implementation for ITestApiExecutionResult
 *
 */
public class TestApiExecutionResultImpl implements ITestApiExecutionResult, IPortable
{
    /**
     * The portable tag.
     */
    public static final String      PORTABLE_TAG   = "apiExecResult";

    /**
     * The method status.
     */
    private TestApiExecutionStatus  testApiExecutionStatus;

    /**
     * The clause status.
     */
    private TestApiExecutionStatus  clauseExecutionStatus;

    /**
     * The simple name of a resulting exception (if any).
     */
    private String                  exceptionType;

    /**
     * The class name of a resulting exception (if any).
     */
    private String                  exceptionClassName;

    /**
     * The name of the clause/block that was executed.
     */
    private String                  clauseName;

    /**
     * Whether the current clause should be re-invoked after clause execution.
     */
    private boolean                 reinvokeAfterClauseExecution;

    /**
     * Reinvoke if popped.
     */
    private boolean                 reinvokeIfPopped;

    /**
     * An optional message.
     */
    private String                  message;

    /**
     * The stack trace (if the execution resulted in an exception).
     */
    private String                  stackTrace;

    /**
     * The iteration index (-1 if not set).
     */
    private int                     iterationIndex = -1;

    /**
     * The failure behaviour.
     */
    private FailureBehaviour        failureBehaviour;

    /**
     * Default constructor.
     */
    public TestApiExecutionResultImpl()
    {
    }

    /**
     * Create a new instance of a TestApiExecutionResultImpl.
     *
     * @param testApiExecutionStatus
     */
    public TestApiExecutionResultImpl(final TestApiExecutionStatus testApiExecutionStatus)
    {
        // Chaining to the default constructor keeps iterationIndex at its -1 initialiser. This
        // form takes no clause status, so it is set to NOT_APPLICABLE rather than left null;
        // toPortable calls name() on it.
        this();
        this.testApiExecutionStatus = testApiExecutionStatus;
        this.clauseExecutionStatus = TestApiExecutionStatus.NOT_APPLICABLE;
    }

    /**
     * Create a new instance of a TestApiExecutionResultImpl.
     *
     * @param testApiExecutionStatus
     * @param subTestStepSetExecutionStatus
     */
    public TestApiExecutionResultImpl(final TestApiExecutionStatus testApiExecutionStatus,
        final TestApiExecutionStatus subTestStepSetExecutionStatus)
    {
        // Unlike the one-argument form, the clause status is taken exactly as passed and may be
        // null, in which case toPortable fails when it calls name() on it.
        this();

        this.testApiExecutionStatus = testApiExecutionStatus;
        this.clauseExecutionStatus = subTestStepSetExecutionStatus;
    }

    @Override
    public String getClauseName()
    {
        return clauseName;
    }

    @Override
    public void setClauseName(final String name)
    {
        this.clauseName = name;
    }

    @Override
    public TestApiExecutionStatus getClauseExecutionStatus()
    {
        return clauseExecutionStatus;
    }

    @Override
    public void setClauseExecutionStatus(final TestApiExecutionStatus executionStatus)
    {
        this.clauseExecutionStatus = executionStatus;
    }

    @Override
    public TestApiExecutionStatus getTestApiExecutionStatus()
    {
        return testApiExecutionStatus;
    }

    @Override
    public void setTestApiExecutionStatus(final TestApiExecutionStatus executionStatus)
    {
        this.testApiExecutionStatus = executionStatus;
    }

    @Override
    public String getExceptionType()
    {
        return exceptionType;
    }

    @Override
    public void setExceptionType(final String exceptionType)
    {
        this.exceptionType = exceptionType;
    }

    @Override
    public String getExceptionClassName()
    {
        return exceptionClassName;
    }

    @Override
    public void setExceptionClassName(final String className)
    {
        this.exceptionClassName = className;
    }

    @Override
    public void setReinvokeAfterClauseExecution(final boolean reinvoke)
    {
        this.reinvokeAfterClauseExecution = reinvoke;
    }

    @Override
    public boolean getReinvokeAfterClauseExecution()
    {
        return reinvokeAfterClauseExecution;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    @Override
    public void setMessage(final String message)
    {
        this.message = message;
    }

    /**
     * -1 means no iteration index has been set; fromPortable also falls back to -1 when the value
     * is absent.
     */
    @Override
    public int getIterationIndex()
    {
        return iterationIndex;
    }

    @Override
    public void setIterationIndex(final int index)
    {
        this.iterationIndex = index;
    }

    @Override
    public String getStackTrace()
    {
        return stackTrace;
    }

    @Override
    public void setStackTrace(final String stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    @Override
    public FailureBehaviour getFailureBehaviour()
    {
        return failureBehaviour;
    }

    @Override
    public void setFailureBehaviour(final FailureBehaviour failureBehaviour)
    {
        this.failureBehaviour = failureBehaviour;
    }

    @Override
    public void setReinvokeIfPopped(final boolean reinvoke)
    {
        this.reinvokeIfPopped = reinvoke;
    }

    @Override
    public boolean getReinvokeIfPopped()
    {
        return reinvokeIfPopped;
    }

    @Override
    public Object fromPortable(final IPortableSerializer serializer)
    {
        // A missing status is read as SUCCEEDED, while a stored name that matches no
        // TestApiExecutionStatus constant makes valueOf throw IllegalArgumentException. The keys
        // and names read here must stay the same as those written in toPortable.
        testApiExecutionStatus = TestApiExecutionStatus.valueOf(serializer.getString(1, "status", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));
        clauseExecutionStatus = TestApiExecutionStatus.valueOf(serializer.getString(2, "clauseStatus", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name()));
        clauseName = serializer.getString(3, "clauseName", FieldPlacement.AsAttribute, null);
        reinvokeAfterClauseExecution = serializer.getBoolean(4, "reinvoke", FieldPlacement.AsAttribute, Boolean.FALSE);
        // -1 is the fallback when no iteration was stored, the same value as the field's
        // initialiser.
        iterationIndex = serializer.getInt(5, "iteration", FieldPlacement.AsAttribute, -1);

        // Failure behaviour is optional: an absent value gives null, otherwise the stored name is
        // turned back into the enum with valueOf.
        final String failureBehaviourString = serializer.getString(6, "failureBehaviour", FieldPlacement.AsAttribute, null);
        failureBehaviour = failureBehaviourString == null ? null : FailureBehaviour.valueOf(failureBehaviourString);

        reinvokeIfPopped = serializer.getBoolean(7, "reinvokeIfPopped", FieldPlacement.AsAttribute, Boolean.FALSE);

        // Free-text values are elements under keys 10 to 13, kept apart from the attribute keys 1
        // to 7; changing a key or name here needs the same change in toPortable.
        message = serializer.getString(10, "message", FieldPlacement.AsElement, null);
        exceptionType = serializer.getString(11, "exceptionType", FieldPlacement.AsElement, null);
        exceptionClassName = serializer.getString(12, "exceptionClass", FieldPlacement.AsElement, null);
        stackTrace = serializer.getString(13, "stackTrace", FieldPlacement.AsElement, null);

        return this;
    }

    @Override
    public void toPortable(final IPortableSerializer serializer)
    {
        // Both statuses must be non-null here because name() is called on each, and the default
        // constructor leaves them null until set.
        serializer.put(testApiExecutionStatus.name(), 1, "status", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name());
        serializer.put(clauseExecutionStatus.name(), 2, "clauseStatus", FieldPlacement.AsAttribute, TestApiExecutionStatus.SUCCEEDED.name());
        serializer.put(clauseName, 3, "clauseName", FieldPlacement.AsAttribute, null);
        serializer.put(reinvokeAfterClauseExecution, 4, "reinvoke", FieldPlacement.AsAttribute, false);
        serializer.put(iterationIndex, 5, "iteration", FieldPlacement.AsAttribute, -1);
        // A null failure behaviour is written as null, which fromPortable reads back as null.
        serializer.put(failureBehaviour == null ? null : failureBehaviour.name(), 6, "failureBehaviour", FieldPlacement.AsAttribute, null);
        serializer.put(reinvokeIfPopped, 7, "reinvokeIfPopped", FieldPlacement.AsAttribute, false);

        serializer.put(message, 10, "message", FieldPlacement.AsElement, null);
        serializer.put(exceptionType, 11, "exceptionType", FieldPlacement.AsElement, null);
        serializer.put(exceptionClassName, 12, "exceptionClass", FieldPlacement.AsElement, null);
        serializer.put(stackTrace, 13, "stackTrace", FieldPlacement.AsElement, null);
    }

    @Override
    public String toString()
    {
        // Each nullable field is appended only when set and is followed by ", ", while
        // iterationIndex always comes last with no separator, so the text never ends in a stray
        // comma. For example, a result with only testApiExecutionStatus SUCCEEDED set gives
        // "TestApiExecutionResultImpl [testApiExecutionStatus=SUCCEEDED,
        // reinvokeAfterClauseExecution=false, iterationIndex=-1]".
        final StringBuilder sb = new StringBuilder();

        sb.append("TestApiExecutionResultImpl [");

        // this.testApiExecutionStatus and this.clauseExecutionStatus
        sb.append(this.testApiExecutionStatus != null ? "testApiExecutionStatus=" + this.testApiExecutionStatus + ", " : "");
        sb.append(this.clauseExecutionStatus != null ? "clauseExecutionStatus=" + this.clauseExecutionStatus + ", " : "");

        // this.exceptionType
        sb.append(this.exceptionType != null ? "exceptionType=" + this.exceptionType + ", " : "");

        // this.exceptionClassName
        sb.append(this.exceptionClassName != null ? "exceptionClassName=" + this.exceptionClassName + ", " : "");

        // this.clauseName
        sb.append(this.clauseName != null ? "clauseName=" + this.clauseName + ", " : "");

        // this.reinvokeAfterClauseExecution
        sb.append("reinvokeAfterClauseExecution=" + this.reinvokeAfterClauseExecution + ", ");

        // this.message
        sb.append(this.message != null ? "message=" + this.message + ", " : "");

        // this.stackTrace
        sb.append(this.stackTrace != null ? "stackTrace=" + this.stackTrace + ", " : "");

        // this.iterationIndex
        sb.append("iterationIndex=" + this.iterationIndex);

        sb.append("]");

        return sb.toString();
    }
}
