/*
 * Holds the settings of one text search: the string to look for and flags for case-insensitive,
 * regular-expression and multiline matching. Setters only assign and fire no change events. All
 * four values are stored as attributes with ids 1 to 4.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * As in TextReplacementImpl, JAXB binds no members, leaving storage to fromPortable and
 * toPortable.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class TextSearchImpl implements ITextSearch {

	private String searchString;
	private boolean caseInsensitive;
	private boolean regularExpression;
	private boolean multiline;

	@Override
	public String getSearchString() {
		return this.searchString;
	}
	@Override
	public void setSearchString(String value) {
		this.searchString = value;
	}

	@Override
	public boolean isCaseInsensitive() {
		return this.caseInsensitive;
	}
	@Override
	public void setCaseInsensitive(boolean value) {
		this.caseInsensitive = value;
	}

	@Override
	public boolean isRegularExpression() {
		return this.regularExpression;
	}
	@Override
	public void setRegularExpression(boolean value) {
		this.regularExpression = value;
	}

	@Override
	public boolean isMultiline() {
		return this.multiline;
	}
	@Override
	public void setMultiline(boolean value) {
		this.multiline = value;
	}

    public Object fromPortable(IPortableSerializer serializer) {
        this.searchString = serializer.getString(1, "searchString", IPortable.FieldPlacement.AsAttribute, null);
        // Each flag read back as false when absent matches the zero value of a new object, so
        // reading an empty record leaves all four fields as on a fresh instance.
        this.caseInsensitive = serializer.getBoolean(2, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.regularExpression = serializer.getBoolean(3, "regularExpression", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        this.multiline = serializer.getBoolean(4, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        return this;
    }

    public void toPortable(IPortableSerializer serializer) {
        // The ids, names and defaults here mirror fromPortable; changing one side without the
        // other breaks the round trip.
        serializer.put(this.searchString, 1, "searchString", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.caseInsensitive, 2, "caseInsensitive", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.regularExpression, 3, "regularExpression", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
        serializer.put(this.multiline, 4, "multiline", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    }
	
}
