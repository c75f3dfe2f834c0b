/*
 * Holds one replacement string for text substitution, stored as attribute id 1, with no change
 * events.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * With XmlAccessType.NONE, JAXB binds only annotated members, and none are annotated, so the
 * stored form comes from fromPortable and toPortable alone.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TextReplacementImpl implements ITextReplacement {
	
	private String replacementString;
	
	@Override
	public String getReplacementString() {
		return this.replacementString;
	}
	@Override
	public void setReplacementString(String value) {
		this.replacementString = value;
	}
	
    public Object fromPortable(IPortableSerializer serializer) {
        this.replacementString = serializer.getString(1, "replacementString", IPortable.FieldPlacement.AsAttribute, null);
        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.replacementString, 1, "replacementString", IPortable.FieldPlacement.AsAttribute, null);
    }
	
}
