/*
 * Wraps one Serializable value as a value object that is never anchored and never a reference,
 * together with a flag that disables escaping. It serializes the inherited AbstractValue fields
 * first, then the value and the flag at indexes 20 and 21.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.io.Serializable;

public class PrimitiveValueImpl extends AbstractValue implements IPrimitiveValue {
    
	private static final long serialVersionUID = -8735416171241798366L;
	public static final String PORTABLE_TAG = "value";

	private Serializable value;
    
    private boolean escapingDisabled = false;
      
    @SuppressWarnings("unused")
	private PrimitiveValueImpl() { }
    
    protected PrimitiveValueImpl(Serializable serializable) {
        // Uses -1 for both update sequence numbers and makes the value immutable.
        this(serializable, -1, -1, ValueMutability.Immutable);
    }
    
    protected PrimitiveValueImpl(Serializable serializable, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        value = serializable;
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
        return value;
    }
    
    @Override
    public boolean isEscapingDisabled() {
        return escapingDisabled;
    }

    public void setDisableEscaping(boolean disableEscaping) {
        this.escapingDisabled = disableEscaping;
    }

    @Override
	public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        
        // Written as content; the value's class is recorded under "valueClass" so that it can be
        // rebuilt as the same type.
        value = (Serializable)serializer.get(20, "value", IPortable.FieldPlacement.AsContent, null, "valueClass");        
        escapingDisabled = serializer.getBoolean(21, "escapingDisabled", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        
        return this;
    }
    
    @Override
	public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        
        serializer.put(value, 20, "value", IPortable.FieldPlacement.AsContent, null, "valueClass");        
        serializer.put(escapingDisabled, 21, "escapingDisabled", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    }
    
	@Override
	public String toString() {
		// The value id is shown in hexadecimal, or as "null" when it is absent.
		return new StringBuilder().append("PrimitiveValueImpl [ value: ").append(value).append(", valueId=").append(getValueId() == null ? "null" : Long.toHexString(getValueId())).append(", createdUpdateSeq=").append(getCreatedUpdateSeq()).append(", updatedUpdateSeq=")
				.append(getUpdatedUpdateSeq()).append("]").toString();
	}

    @Override
    public boolean isNull() {
        if(value == null){
            return true;
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Only a String can count as empty. "" gives true, while any other type, and null, gives
        // false.
        if (value instanceof String){
            return ((String)value).isEmpty();
        }

        return false;
    }

}
