/*
 * Holds a snapshot of substitution, parameter and variable values together with an update sequence
 * number, and writes and reads them through the portable serializer. The four-argument constructor
 * stores the given lists as they are, fromPortable replaces all four fields, and toPortable may
 * first drop parameter entries when the serializer excludes secrets.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.List;
import java.util.stream.Collectors;

public class ValueSnapshotImpl implements IValueSnapshot
{
	/**
	 * Reads back as -1 when absent from the serialized form, and -1 is also the default passed
	 * when writing.
	 */
	private int currentUpdatedSeq;
	private List<IValueSnapshotValue> substitutionValues;
	private List<IValueSnapshotValue> parameterValues;
	private List<IValueSnapshotValue> variableValues;

	public ValueSnapshotImpl()
	{
	}

	/**
	 * @param currentUpdatedSeq int
	 * @param substitutionValues List of IValueSnapshotValue
	 * @param parameterValues List of IValueSnapshotValue
	 * @param variableValues List of IValueSnapshotValue
	 */
	public ValueSnapshotImpl(int currentUpdatedSeq, List<IValueSnapshotValue> substitutionValues, List<IValueSnapshotValue> parameterValues, List<IValueSnapshotValue> variableValues)
	{
		this.currentUpdatedSeq = currentUpdatedSeq;
		this.substitutionValues = substitutionValues;
		this.parameterValues = parameterValues;
		this.variableValues = variableValues;
	}

	@Override
	public int getCurrentUpdatedSeq()
	{
		return currentUpdatedSeq;
	}

	@Override
	public List<IValueSnapshotValue> getSubstitutionValues()
	{
		return substitutionValues;
	}

	@Override
	public List<IValueSnapshotValue> getParameterValues()
	{
		return parameterValues;
	}

	@Override
	public List<IValueSnapshotValue> getVariableValues()
	{
		return variableValues;
	}

	// ----------------------------------------------------
	// Portable interface implementations
	// ----------------------------------------------------

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		currentUpdatedSeq = serializer.getInt(1, "currentUpdatedSeq", IPortable.FieldPlacement.AsAttribute, -1);
		// List field numbers 21 to 23 must stay aligned with toPortable.
		substitutionValues = serializer.getList(21, "substitutions", IPortable.FieldPlacement.AsElement, null);
		parameterValues = serializer.getList(22, "parameters", IPortable.FieldPlacement.AsElement, null);
		variableValues = serializer.getList(23, "variables", IPortable.FieldPlacement.AsElement, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		// When secrets are excluded, entries whose value name is exactly "password" are dropped;
		// the filtered list is assigned back to the field, so the snapshot still lacks them after
		// this call. A name in another case, such as "Password", is kept.
		if (serializer.isExcludeSecrets() && parameterValues != null)
		{
			parameterValues = parameterValues.stream().filter(n -> !"password".equals(n.getValueName())).collect(Collectors.toList());
		}

		serializer.put(currentUpdatedSeq, 1, "currentUpdatedSeq", IPortable.FieldPlacement.AsAttribute, -1);
		serializer.put(substitutionValues, 21, "substitutions", IPortable.FieldPlacement.AsElement, null);
		serializer.put(parameterValues, 22, "parameters", IPortable.FieldPlacement.AsElement, null);
		serializer.put(variableValues, 23, "variables", IPortable.FieldPlacement.AsElement, null);
	}
}
