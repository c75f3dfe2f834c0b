/*
 * Wraps a UI component locator URI in AbstractUriBasedValue, so TypeSupport.castToType yields the
 * URI string when a String is required.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.ValueMutability;

public class UiLocatorValueImpl extends AbstractUriBasedValue
  implements IUiLocatorValue {
	public static final String PORTABLE_TAG = "uiLocator";

	public UiLocatorValueImpl() {
	}

	public UiLocatorValueImpl(String uri) {
		// Defaults to immutable, with both update sequences set to -1.
		this(uri, -1, -1, ValueMutability.Immutable);
	}

	public UiLocatorValueImpl(String uri, int createdUpdateSeq,
							  int updatedUpdateSeq, ValueMutability valueMutability) {
		super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
	}
}
