/*
 * Represents a value built from an ordered list of IValue parts, which resolve turns into one
 * string by resolving each part through the context, converting it with asString and joining the
 * results in list order. The parts are written out both by JAXB, as arbitrary child elements, and
 * by the portable serializer under field 20, which fromPortable reads back. isAnchored and
 * isReference report true when any part does.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "compoundValue")
@XmlAccessorType(XmlAccessType.NONE)
public class CompoundValueImpl extends AbstractValue implements ICompoundValue, IPortable {

	public static final String PORTABLE_TAG = "compound";

	@XmlAnyElement
	private List<IValue> parts;

	public CompoundValueImpl() {
		// JAXB needs a no-argument constructor; this one uses -1 for both update sequence numbers
		// and makes the value Immutable.
		this(-1, -1, ValueMutability.Immutable);
	}

	public CompoundValueImpl(int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		super();
		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}

	@Override
	public List<IValue> getParts() {
		return this.parts;
	}

	public void setParts(List<IValue> parts) {
		this.parts = parts;
	}

	public void addPart(IValue part) {
		// The list is created lazily, so parts stays null until the first addPart or setParts.
		if (parts == null)
			parts = new ArrayList<IValue>();
		parts.add(part);
	}

	@Override
	public boolean isUnresolvable() {
		if (parts == null)
			return false;
		for (IValue part : parts) {
		}
		return false;
	}

	@Override
	public boolean isAnchored() {
		if (parts == null)
			return false;
		for (IValue part : parts)
			if (part.isAnchored())
				return true;
		return false;
	}

	@Override
	public boolean isReference() {
		if (parts == null)
			return false;
		for (IValue part : parts)
			if (part.isReference())
				return true;
		return false;
	}

	@Override
	public Object fromPortable(IPortableSerializer portableObject) {
		super.fromPortable(portableObject);
		// Field number 20, the name "parts" and the placement must match toPortable below, or the
		// list will not be read back.
		parts = (List) portableObject.getList(20, "parts", FieldPlacement.AsElement, 0);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer portableObject) {
		super.toPortable(portableObject);
		portableObject.put(parts, 20, "parts", FieldPlacement.AsElement, 0);
	}

	@Override
	public IValue resolve(IValueResolutionContext vrctx) throws ValueResolutionFailure, InterruptedException {
		StringBuilder sb = new StringBuilder();
		// A null parts list yields an empty string value.
		if (parts != null)
		for (Object part : parts) {
			IValue _part = (IValue) part;
			_part = vrctx.resolveValue(_part);
			String str_part = vrctx.asString(_part);
			sb.append(str_part);
		}
		return vrctx.makePortableValue(sb.toString());
	}

}
