/*
 * Holds one text value together with a MIME content type, and moves both through the portable
 * serializer alongside the state written by the AbstractValue base. The value-only constructor
 * marks the value immutable and sets both update sequences to -1. The no-argument constructor
 * leaves both fields null so that fromPortable can fill them.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.MimeType;
import com.elridor.core.model.base.api.ValueMutability;

import java.io.Serializable;

public class TextValueImpl extends AbstractValue
  implements IPrimitiveValue {
	public static final String PORTABLE_TAG = "textValue";

	private String value;
	private String mimeContentType;

	public TextValueImpl() {
	}

	public TextValueImpl(String value) {
		this(value, -1, -1, ValueMutability.Immutable);
	}

	public TextValueImpl(String value, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		this.value = value;
		// The MIME type is always reset to plain text here; only fromPortable can set a different
		// one.
		this.mimeContentType = MimeType.Text.getContentType();

		setCreatedUpdateSeq(createdUpdateSeq);
		setUpdatedUpdateSeq(updatedUpdateSeq);
		setValueMutability(valueMutability);
	}

	public boolean isAnchored() {
		return false;
	}

	public boolean isReference() {
		return false;
	}

	public Serializable getValue() {
		return this.value;
	}

	public boolean isEscapingDisabled() {
		return false;
	}

	public Object fromPortable(IPortableSerializer portable) {
		super.fromPortable(portable);

		// Fields 20 then 21 are read in the same order toPortable writes them; a missing mime
		// attribute falls back to the text type and missing content falls back to null.
		this.mimeContentType = portable.getString(20, "mime", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
		this.value = portable.getString(21, "value", IPortable.FieldPlacement.AsContent, null);

		return this;
	}

	public void toPortable(IPortableSerializer portable) {
		super.toPortable(portable);

		portable.put(this.mimeContentType, 20, "mime", IPortable.FieldPlacement.AsAttribute, MimeType.Text.getContentType());
		portable.put(this.value, 21, "value", IPortable.FieldPlacement.AsContent, null);
	}
}
