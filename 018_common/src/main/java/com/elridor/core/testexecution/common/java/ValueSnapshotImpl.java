/*
 * Captures value state at one update sequence number: separate lists of substitution, parameter
 * and variable values, all four of which convert to and from the portable form.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;

public class ValueSnapshotImpl implements IValueSnapshot {
	private int currentUpdatedSeq;
	private List<IValueSnapshotValue> substitutionValues;
	private List<IValueSnapshotValue> parameterValues;
	private List<IValueSnapshotValue> variableValues;
	
	public ValueSnapshotImpl() {
	}

	/**
	 * Stores the given lists themselves, without copying, so changes the caller makes to them
	 * remain visible here.
	 */
	public ValueSnapshotImpl(int currentUpdatedSeq, List<IValueSnapshotValue> substitutionValues, List<IValueSnapshotValue> parameterValues, List<IValueSnapshotValue> variableValues) {
		super();
		this.currentUpdatedSeq = currentUpdatedSeq;
		this.substitutionValues = substitutionValues;
		this.parameterValues = parameterValues;
		this.variableValues = variableValues;
	}

	@Override
	public int getCurrentUpdatedSeq() {
		return this.currentUpdatedSeq;
	}

	@Override
	public List<IValueSnapshotValue> getSubstitutionValues() {
		return this.substitutionValues;
	}

	@Override
	public List<IValueSnapshotValue> getParameterValues() {
		return this.parameterValues;
	}

	@Override
	public List<IValueSnapshotValue> getVariableValues() {
		return this.variableValues;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// A missing sequence number reads as -1; ids 1 and 21 to 23 must match those written in
		// toPortable.
		this.currentUpdatedSeq = serializer.getInt(1, "currentUpdatedSeq", IPortable.FieldPlacement.AsAttribute, -1);
		
		// Each list may come back null when absent, so readers of the getters must allow for null.
		this.substitutionValues = serializer.getList(21, "substitutions", IPortable.FieldPlacement.AsElement, null);
		this.parameterValues = serializer.getList(22, "parameters", IPortable.FieldPlacement.AsElement, null);
		this.variableValues = serializer.getList(23, "variables", IPortable.FieldPlacement.AsElement, null);

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.currentUpdatedSeq, 1, "currentUpdatedSeq", IPortable.FieldPlacement.AsAttribute, -1);
		
		serializer.put(this.substitutionValues, 21, "substitutions", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.parameterValues, 22, "parameters", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.variableValues, 23, "variables", IPortable.FieldPlacement.AsElement, null);
	}
}
