/*
 * Wraps a UI wait URI in AbstractUriBasedValue, which TypeSupport.castToType reduces to its URI
 * string when a String is required.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiWaitValue;
import com.elridor.core.model.base.api.ValueMutability;

public class UiWaitValueImpl extends AbstractUriBasedValue
  implements IUiWaitValue {
	public static final String PORTABLE_TAG = "uiWait";

	public UiWaitValueImpl() {
	}

	public UiWaitValueImpl(String uri) {
		// Immutable, with -1 for both update sequences.
		this(uri, -1, -1, ValueMutability.Immutable);
	}

	public UiWaitValueImpl(String uri, int createdUpdateSeq,
						   int updatedUpdateSeq, ValueMutability valueMutability) {
		super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
	}
}
