/*
 * A mutable name/value pair whose two fields a portable serializer writes and reads as XML
 * attributes, under field ids 1 and 2.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.INameAndValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

/**
 * A portable name/value pair: find-by properties, browser capabilities and connection URL parameters.
 */
public class NameAndValue implements INameAndValue {

	private String name;
	private String value;

	/**
	 * No-argument constructor for fromPortable.
	 */
	public NameAndValue() {
	}

	public NameAndValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Only the value can be changed; the name stays as set by the constructor or by fromPortable.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// The field ids and names mirror those in toPortable, so a pair keeps both fields through
		// a round trip.
		name = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
		value = serializer.getString(2, "value", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(value, 2, "value", IPortable.FieldPlacement.AsAttribute, null);
	}
}
