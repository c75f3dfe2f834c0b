/*
 * Wraps one URL string as a value that can be serialized and resolved. The constructors set the
 * string, both update sequences and the mutability. Serialization writes and reads the superclass
 * fields first and the url field after them. Resolving hands the raw string to the context, which
 * builds the resulting value.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IUrlValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

public class UrlValueImpl extends AbstractValue implements IUrlValue {
	public static final String PORTABLE_TAG = "url";
	private String url;
	
	public UrlValueImpl() {
	}

	public UrlValueImpl(String pv) {
		// The one-argument form stores the string with both sequences at -1 and Immutable.
		this(pv, -1, -1, ValueMutability.Immutable);
	}

	public UrlValueImpl(String pv, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
		url = pv;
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
	public String getUrl() {
		return url;
	}	

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);

		// This must mirror toPortable: the superclass fields come first, then the url field under
		// the same id 21 and name, or reading falls out of step with writing.
		url = serializer.getString(21, "url", IPortable.FieldPlacement.AsContent, null);
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);

		serializer.put(url, 21, "url", IPortable.FieldPlacement.AsContent, null);
	}

	@Override
	public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure, InterruptedException {
		// Returns whatever value the context makes from the string, not this object.
		return context.makePortableValue(url);
	}
}
