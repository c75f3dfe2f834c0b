/*
 * Wraps a UI interaction URI in AbstractUriBasedValue; when TypeSupport.castToType is asked for a
 * String, it returns this URI string instead.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.ValueMutability;

public class UiInteractionValueImpl extends AbstractUriBasedValue
  implements IUiInteractionValue {
	public static final String PORTABLE_TAG = "uiInteraction";

	public UiInteractionValueImpl() {
	}

	public UiInteractionValueImpl(String uri) {
		// The URI-only form is immutable, with -1 as both the created and the updated sequence.
		this(uri, -1, -1, ValueMutability.Immutable);
	}

	public UiInteractionValueImpl(String uri, int createdUpdateSeq,
								  int updatedUpdateSeq, ValueMutability valueMutability) {
		super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
	}
}
