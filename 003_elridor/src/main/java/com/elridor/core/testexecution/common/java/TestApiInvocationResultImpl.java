/*
 * Bundles what one test API invocation reports back: a run id, the execution result, the current
 * stack level, and collections of value deltas and stack deltas. The full constructor stores every
 * argument reference as given, and the getters return those same references. fromPortable and
 * toPortable use matching keys, names and placements. The nested result is read back under
 * TestApiExecutionResultImpl's portable tag, so that class's fromPortable rebuilds it.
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

	// Fields
	private int runId;
	private ITestApiExecutionResult executionResult;
	private int currentStackLevel;
	private Collection<IValue> valueDeltas;
	private Collection<IStackDelta> stackDeltas;

	public static final String PORTABLE_TAG = "apiInvResult";

	public TestApiInvocationResultImpl() {
		// default constructor
	}

	public TestApiInvocationResultImpl(int runId, ITestApiExecutionResult executionResult, int currentScopeLevel,
			Collection<IValue> valueDeltas, Collection<IStackDelta> stackDeltas) {
		this.runId = runId;
		this.executionResult = executionResult;
		// The currentScopeLevel argument is stored as the stack level. toString still labels it
		// currentScopeLevel.
		this.currentStackLevel = currentScopeLevel;
		this.valueDeltas = valueDeltas;
		this.stackDeltas = stackDeltas;
	}

	@Override
	public int getRunId() {
		return runId;
	}

	@Override
	public ITestApiExecutionResult getTestExecutionResult() {
		return executionResult;
	}

	@Override
	public int getCurrentStackLevel() {
		return currentStackLevel;
	}

	@Override
	public Collection<IValue> getValueDeltas() {
		return valueDeltas;
	}

	@Override
	public Collection<IStackDelta> getStackDeltas() {
		return stackDeltas;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {

		runId = serializer.getInt(1, "runId", IPortable.FieldPlacement.AsAttribute, null);
		executionResult = (ITestApiExecutionResult) serializer.getPortable(2, "result",
				TestApiExecutionResultImpl.PORTABLE_TAG, IPortable.FieldPlacement.AsElement, null);
		// The level defaults to 0 on both sides, so a level of 0 round-trips to 0.
		currentStackLevel = serializer.getInt(3, "level", IPortable.FieldPlacement.AsAttribute, 0);
		valueDeltas = serializer.getList(4, "valueDeltas", IPortable.FieldPlacement.AsElement, null);
		stackDeltas = serializer.getList(5, "stackDeltas", IPortable.FieldPlacement.AsElement, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {

		serializer.put(runId, 1, "runId", IPortable.FieldPlacement.AsAttribute, null);
		// The execution result is written as a nested element. Reading it back depends on the tag
		// passed in fromPortable matching the object's own tag.
		serializer.put(executionResult, 2, "result", IPortable.FieldPlacement.AsElement, null);
		serializer.put(currentStackLevel, 3, "level", IPortable.FieldPlacement.AsAttribute, 0);
		serializer.put(valueDeltas, 4, "valueDeltas", IPortable.FieldPlacement.AsElement, null);
		serializer.put(stackDeltas, 5, "stackDeltas", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public String toString() {
		// Prints only the size of valueDeltas, which keeps long value lists out of the text, but
		// prints the whole stackDeltas collection.
		return "TestApiInvocationResultImpl [runId=" + runId + ", "
				+ (executionResult != null ? "executionResult=" + executionResult + ", " : "") + "currentScopeLevel="
				+ currentStackLevel + ", " + (valueDeltas != null ? "valueDeltas=" + valueDeltas.size() : "")
				+ (stackDeltas != null ? "stackDeltas=" + stackDeltas : "") + "]";
	}

}
