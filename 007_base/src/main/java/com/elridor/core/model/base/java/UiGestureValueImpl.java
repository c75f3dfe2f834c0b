/*
 * Wraps a UI gesture URI in AbstractUriBasedValue, which TypeSupport.castToType turns back into
 * its URI string when a String is required.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiGestureValue;
import com.elridor.core.model.base.api.ValueMutability;

public class UiGestureValueImpl extends AbstractUriBasedValue
  implements IUiGestureValue {
	public static final String PORTABLE_TAG = "uiGesture";

	public UiGestureValueImpl() {
	}

	public UiGestureValueImpl(String uri) {
		// Without sequence numbers the value is immutable and both update sequences are -1.
		this(uri, -1, -1, ValueMutability.Immutable);
	}

	public UiGestureValueImpl(String uri, int createdUpdateSeq,
							  int updatedUpdateSeq, ValueMutability valueMutability) {
		super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
	}
}
