/*
 * Pairs a named value with its scope for a value snapshot, and writes and reads the three fields
 * through the portable serializer. The value is stored as an element whose concrete type goes
 * under a "class" attribute.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class ValueSnapshotValueImpl implements IValueSnapshotValue
{
	private String valueName;
	private ValueScope valueScope;
	private IValue value;

	public ValueSnapshotValueImpl()
	{
	}

	public ValueSnapshotValueImpl(String valueName, ValueScope valueScope, IValue value)
	{
		this.valueName = valueName;
		this.valueScope = valueScope;
		this.value = value;
	}

	@Override
	public String getValueName()
	{
		return valueName;
	}

	protected void setValueName(String valueName)
	{
		this.valueName = valueName;
	}

	@Override
	public ValueScope getValueScope()
	{
		return valueScope;
	}

	public void setValueScope(ValueScope valueScope)
	{
		this.valueScope = valueScope;
	}

	@Override
	public IValue getValue()
	{
		return value;
	}

	public void setValue(IValue value)
	{
		this.value = value;
	}

	// ----------------------------------------------------
	// Portable interface implementations
	// ----------------------------------------------------

	@Override
	public Object fromPortable(IPortableSerializer serializer)
	{
		valueName = serializer.getString(1, "valueName", IPortable.FieldPlacement.AsAttribute, null);
		// A missing scope reads as Test; a stored name that is not a ValueScope constant makes
		// valueOf throw IllegalArgumentException.
		valueScope = ValueScope.valueOf(serializer.getString(2, "valueScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name()));

		// "class" names the attribute that holds the concrete IValue type, matching the name
		// toPortable writes.
		value = (IValue)serializer.get(3, "value", IPortable.FieldPlacement.AsElement, null, "class");

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer)
	{
		serializer.put(valueName, 1, "valueName", IPortable.FieldPlacement.AsAttribute, null);
		// The null check avoids calling name() on a scope that was never set.
		serializer.put((valueScope == null) ? null : valueScope.name(), 2, "valueScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name());

		serializer.put(value, 3, "value", IPortable.FieldPlacement.AsElement, null, "class");
	}
}
