/*
 * Names a tag indirectly by its tag type name and tag name, firing a change event whenever either
 * is set through its setter. The portable form stores both as attributes with indices 1 and 2.
 * Loading assigns the fields directly, so reading a reference raises no events.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ITagReference;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TagReferenceImpl extends PropertyChangeBase implements ITagReference, PropertyChangeListener {

	private String tagTypeName;

	private String tagName;

	@Override
	public String getTagTypeName() {
		return tagTypeName;
	}

	@Override
	public void setTagTypeName(String value) {
		String old = tagTypeName;
		tagTypeName = value;
		firePropertyChange("tagTypeName", old, value);
	}

	@Override
	public String getTagName() {
		return tagName;
	}

	@Override
	public void setTagName(String value) {
		String old = tagName;
		tagName = value;
		firePropertyChange("tagName", old, value);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	}

    /**
     * Direct assignment bypasses the setters, so listeners see no change for values that were
     * loaded.
     */
    public Object fromPortable(IPortableSerializer serializer) {
        tagTypeName = serializer.getString(1,"tagTypeName", IPortable.FieldPlacement.AsAttribute, null);
        tagName = serializer.getString(2,"tagName", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        serializer.put(tagTypeName,1, "tagTypeName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(tagName, 2, "tagName", IPortable.FieldPlacement.AsAttribute, null);
    }

}
