/*
 * Describes one place a tag type may apply: a target type and name plus minimum, maximum and
 * default occurrence counts. Each setter fires a property-change event with the old and new value,
 * while fromPortable assigns fields directly without events. Reading and writing use matching
 * field ids, names and defaults.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ITagTypeTarget;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TagTypeTargetImpl extends PropertyChangeBase implements ITagTypeTarget {
	
	private TargetType targetType;
	private String targetName;
	private int minOccurs;
	private int maxOccurs;
	private int defaultOccurs;

	@Override
	public TargetType getTargetType() {
		return this.targetType;
	}
	@Override
	public void setTargetType(TargetType value) {
		TargetType oldValue = this.targetType;
		this.targetType = value;
		this.firePropertyChange("targetType", oldValue, this.targetType);
	}

	@Override
	public String getTargetName() {
		return this.targetName;
	}
	@Override
	public void setTargetName(String value) {
		String oldValue = this.targetName;
		this.targetName = value;
		this.firePropertyChange("targetName", oldValue, this.targetName);
	}

	@Override
	public int getMinOccurs() {
		return this.minOccurs;
	}
	@Override
	public void setMinOccurs(int value) {
		// The old int is boxed so the event carries Integer objects for both values; the other
		// count setters do the same.
		Integer oldValue = this.minOccurs;
		this.minOccurs = value;
		this.firePropertyChange("minOccurs", oldValue, Integer.valueOf(this.minOccurs));
	}

	@Override
	public int getMaxOccurs() {
		return this.maxOccurs;
	}
	@Override
	public void setMaxOccurs(int value) {
		Integer oldValue = this.maxOccurs;
		this.maxOccurs = value;
		this.firePropertyChange("maxOccurs", oldValue, Integer.valueOf(this.maxOccurs));
	}

	@Override
	public int getDefaultOccurs() {
		return this.defaultOccurs;
	}
	@Override
	public void setDefaultOccurs(int value) {
		Integer oldValue = this.defaultOccurs;
		this.defaultOccurs = value;
		this.firePropertyChange("defaultOccurs", oldValue, Integer.valueOf(this.defaultOccurs));
	}

	public Object fromPortable(IPortableSerializer serializer) {
		// A missing attribute reads as ClassName; a stored string that is not a constant name
		// makes valueOf throw IllegalArgumentException.
		String targetTypeString = serializer.getString(1, "targetType", IPortable.FieldPlacement.AsAttribute, TargetType.ClassName.name());
		this.targetType = TargetType.valueOf(targetTypeString);
		this.targetName = serializer.getString(2, "targetName", IPortable.FieldPlacement.AsAttribute, null);
		this.minOccurs = serializer.getInt(3, "minOccurs", IPortable.FieldPlacement.AsAttribute, 0);
		// An absent maxOccurs reads as Integer.MAX_VALUE, whereas a newly constructed object
		// starts at 0 because Java zero-fills int fields.
		this.maxOccurs = serializer.getInt(4, "maxOccurs", IPortable.FieldPlacement.AsAttribute, Integer.MAX_VALUE);
		this.defaultOccurs = serializer.getInt(5, "defaultOccurs", IPortable.FieldPlacement.AsAttribute, 0);
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		// A null type is passed on as a null string instead of calling name() on it.
		serializer.put(this.targetType == null ? null : this.targetType.name(), 1, "targetType", IPortable.FieldPlacement.AsAttribute, TargetType.ClassName.name());
		serializer.put(this.targetName, 2, "targetName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.minOccurs, 3, "minOccurs", IPortable.FieldPlacement.AsAttribute, 0);
		serializer.put(this.maxOccurs, 4, "maxOccurs", IPortable.FieldPlacement.AsAttribute, Integer.MAX_VALUE);
		serializer.put(this.defaultOccurs, 5, "defaultOccurs", IPortable.FieldPlacement.AsAttribute, 0);

	}

}
