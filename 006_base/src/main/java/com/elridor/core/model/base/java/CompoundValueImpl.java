/*
 * Holds an ordered list of IValue parts and resolves them into one value by resolving each part
 * through the context, turning it into a string and joining the strings. isAnchored and
 * isReference report true when any part does. The parts list is serialized through JAXB and
 * through the portable serializer under field 20.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="compoundValue")
@XmlAccessorType(XmlAccessType.NONE)
public class CompoundValueImpl extends AbstractValue implements ICompoundValue, IPortable {
	public static final String PORTABLE_TAG="compound";
	
	@XmlAnyElement
	private List<IValue> parts;

	/**
	 * Creates an immutable value with both update sequence numbers set to -1; parts stays null
	 * until it is set or added.
	 */
	public CompoundValueImpl() {
		this(-1,-1,ValueMutability.Immutable);
	}
	
	public CompoundValueImpl(int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}
	
	@Override
	public List<IValue> getParts() {
		return parts;
	}

	public void setParts(List<IValue> parts) {
		this.parts = parts;
	}
	
	/**
	 * Creates the list on first use, so a value built only through addPart never has a null parts
	 * list.
	 */
	public void addPart(IValue part) {
		if (parts==null)
			parts=new ArrayList<>();
		parts.add(part);
	}

	@Override
	public boolean isUnresolvable() {
		if (parts==null)
			return false;
		// A compound value is never reported as unresolvable, whatever its parts are
		for (IValue part:parts) {
		}
		return false;
	}

	@Override
	public boolean isAnchored() {
		// A value with no parts list is neither anchored nor a reference; otherwise the first
		// matching part ends the scan.
		if (parts==null)
			return false;
		for (IValue part:parts) {
			if (part.isAnchored()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isReference() {
		if (parts==null)
			return false;
		for (IValue part:parts) {
			if (part.isReference()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// Reads the base fields through the superclass first, in the same order toPortable writes
		// them, then reads the parts list under the same field number and name.
		super.fromPortable(serializer);
		parts = (List<IValue>)serializer.getList(20, "parts", FieldPlacement.AsElement, 0);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(parts,20,"parts",FieldPlacement.AsElement,0);
	}


	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		// If parts resolve to "a" and "b" and b's resolved value is a password, the result holds
		// "ab" marked as a password; with null parts the result is made from an empty string.
		StringBuilder builder=new StringBuilder();
		boolean containsPasswordVariable = false;
		for (IValue part:parts!=null ? parts : new ArrayList<IValue>()) {
			IValue partValue=context.resolveValue(part);
			if (!containsPasswordVariable && partValue!=null && partValue.isPassword()) {
				containsPasswordVariable=true;
			}
			String partString=context.asString(partValue);
			builder.append(partString);
		}
		IValue portableIValue = context.makePortableValue(builder.toString());
		// makePortableValue may return null, in which case null is returned with no password flag
		// set.
		if (portableIValue!=null) {
			portableIValue.setIsPassword(containsPasswordVariable);
		}
		return portableIValue;
	}
	
}
