/*
 * Wraps a single boolean as a primitive value that is never anchored, never a reference and never
 * escaping-disabled. It writes and reads that boolean through the portable serializer after the
 * fields handled by AbstractValue.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ValueMutability;

import java.io.Serializable;

public class BooleanValueImpl extends AbstractValue implements IPrimitiveValue {
	public static final String PORTABLE_TAG = "booleanValue";
	
	private boolean value;
	
	/**
	 * Leaves value at false until fromPortable fills it in.
	 */
	public BooleanValueImpl() {
	}
	
	public BooleanValueImpl(boolean value) {
		// Uses -1 for both update sequence numbers and marks the value Immutable.
		this(value, -1, -1, ValueMutability.Immutable);
	}

	public BooleanValueImpl(boolean value, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		this.value = value;
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}
	
	@Override
	public boolean isAnchored() {
		return false;
	}

	@Override
	public boolean isReference() {
		return false;
	}

	@Override
	public Serializable getValue() {
		return Boolean.valueOf(value);
	}

	@Override
	public boolean isEscapingDisabled() {
		return false;
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Field number 21 and name "value" are the same as in toPortable. Both methods call super
		// first, so the inherited fields are read back in the order they were written.
		value = serializer.getBoolean(21, "value", IPortable.FieldPlacement.AsContent, null);
		return this;
	}
	
	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(Boolean.valueOf(value), 21, "value", IPortable.FieldPlacement.AsContent, null);
	}
	
}
