/*
 * Pairs a named value with the scope it belongs to, as one entry of a value snapshot. Conversion
 * to and from the portable form uses fixed ids, with the scope stored as its enum name.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class ValueSnapshotValueImpl implements IValueSnapshotValue {
	
	private String valueName;
	private ValueScope valueScope;
		
	private IValue value;
	
	public ValueSnapshotValueImpl() {
	}

	public ValueSnapshotValueImpl(String valueName, ValueScope valueScope, IValue value) {
		super();
		this.valueName = valueName;
		this.valueScope = valueScope;
		this.value = value;
	}

	@Override
	public String getValueName() {
		return this.valueName;
	}
	
	/**
	 * Unlike the public setters, renaming is open only to this class, its subclasses and the
	 * package.
	 */
	protected void setValueName(String name) {
		this.valueName = name;
	}

	@Override
	public ValueScope getValueScope() {
		return this.valueScope;
	}
	
	@Override
	public void setValueScope(ValueScope valueScope) {
		this.valueScope = valueScope;
	}

	@Override
	public IValue getValue() {
		return this.value;
	}
	
	@Override
	public void setValue(IValue value) {
		this.value = value;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		this.valueName = serializer.getString(1, "valueName", IPortable.FieldPlacement.AsAttribute, null);
		// An absent scope reads as Test; a stored name that matches no ValueScope constant makes
		// valueOf throw IllegalArgumentException.
		this.valueScope = ValueScope.valueOf(serializer.getString(2, "valueScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name()));
		// The value is read with the same "class" argument that toPortable passes when writing it.
		this.value = serializer.get(3, "value", IPortable.FieldPlacement.AsElement, null, "class");

		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {		
		serializer.put(this.valueName, 1, "valueName", IPortable.FieldPlacement.AsAttribute, null);		
		// A null scope is written as null, with Test's name passed as the default, matching the
		// default on the read side.
		serializer.put(this.valueScope == null ? null : this.valueScope.name(), 2, "valueScope", IPortable.FieldPlacement.AsAttribute, ValueScope.Test.name());		
		serializer.put(this.value, 3, "value", IPortable.FieldPlacement.AsElement, null, "class");		
	}
}
