/*
 * Carries the outcome of one test API invocation: a run id, the execution result, the stack level
 * reached, and the value and stack deltas it produced. Instances are filled either through the
 * full constructor or by creating an empty one and calling fromPortable, which overwrites all five
 * fields. toPortable writes the same five fields under the same indexes and names, so the two
 * methods form a round trip.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IStackDelta;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testapi.ITestApiExecutionResult;
import com.elridor.core.testexecution.common.api.ITestApiInvocationResult;

import java.util.Collection;

public class TestApiInvocationResultImpl implements ITestApiInvocationResult {

	public final static String PORTABLE_TAG = "apiInvResult";

	private int runId;
	private ITestApiExecutionResult executionResult;
	private int currentStackLevel;
	private Collection<IValue> valueDeltas;
	private Collection<IStackDelta> stackDeltas;

	/**
	 * Leaves every field at zero or null until fromPortable fills them.
	 */
	public TestApiInvocationResultImpl() {
		super();
	}

	public TestApiInvocationResultImpl(
			int runId,
			ITestApiExecutionResult executionResult,
			int currentScopeLevel,
			Collection<IValue> valueDeltas,
			Collection<IStackDelta> stackDeltas) {
		super();
		this.runId = runId;
		this.executionResult = executionResult;
		// The scope level argument is stored as the stack level, which getCurrentStackLevel
		// returns and the portable form writes under "level".
		this.currentStackLevel = currentScopeLevel;
		this.valueDeltas = valueDeltas;
		this.stackDeltas = stackDeltas;
	}

	/**
	 * @return the runId
	 */
	@Override
	public int getRunId() {
		return runId;
	}

	@Override
	public ITestApiExecutionResult getTestExecutionResult() {
		return executionResult;
	}

	/**
	 * @return the currentStackLevel
	 */
	@Override
	public int getCurrentStackLevel() {
		return currentStackLevel;
	}

	@Override
	public Collection<IValue> getValueDeltas() {
		// Returns the collection reference held in the field, not a copy, so callers see and can
		// change the same instance.
		return valueDeltas;
	}
	
	@Override
	public Collection<IStackDelta> getStackDeltas() {
		return stackDeltas;
	}

	/**
	 * @see com.elridor.core.serialization.api.IPortable#fromPortable(com.elridor.core.serialization.api.IPortableSerializer)
	 */
	public Object fromPortable(IPortableSerializer serializer) {
		// Each read uses the same index, name and placement as the matching put in toPortable, so
		// changing one side alone breaks the round trip.
		runId = serializer.getInt(1, "runId", IPortable.FieldPlacement.AsAttribute, null);
		executionResult = (ITestApiExecutionResult)serializer.getPortable(2, "result", "apiExecResult", IPortable.FieldPlacement.AsElement, null);
		currentStackLevel = serializer.getInt(3, "level", IPortable.FieldPlacement.AsAttribute, 0);
		valueDeltas = serializer.getList(4, "valueDeltas", IPortable.FieldPlacement.AsElement, null);
		stackDeltas = serializer.getList(5, "stackDeltas", IPortable.FieldPlacement.AsElement, null);
		return this;
	}

	/**
	 * @see com.elridor.core.serialization.api.IPortable#toPortable(com.elridor.core.serialization.api.IPortableSerializer)
	 */
	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(Integer.valueOf(runId), 1, "runId", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(executionResult, 2, "result", IPortable.FieldPlacement.AsElement, null);
		serializer.put(Integer.valueOf(currentStackLevel), 3, "level", IPortable.FieldPlacement.AsAttribute, Integer.valueOf(0));
		serializer.put(valueDeltas, 4, "valueDeltas", IPortable.FieldPlacement.AsElement, null);
		serializer.put(stackDeltas, 5, "stackDeltas", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public String toString() {
		// Null executionResult, valueDeltas and stackDeltas are left out, and valueDeltas shows
		// only its size. For example, runId 3, level 1, two value deltas and the rest null give
		// "TestApiInvocationResultImpl [runId=3, currentScopeLevel=1, valueDeltas=2, ]".
		return "TestApiInvocationResultImpl ["
			+ "runId=" + runId + ", "
			+ (executionResult != null ? "executionResult=" + executionResult + ", " : "")
			+ "currentScopeLevel=" + currentStackLevel + ", "
			+ (valueDeltas != null ? "valueDeltas=" + valueDeltas.size() + ", " : "")
			+ (stackDeltas != null ? "stackDeltas=" + stackDeltas : "")
			+ "]";
	}

}
