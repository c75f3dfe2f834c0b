/*
 * Model value that refers to a locator resource by URI, with its state held in
 * AbstractUriBasedValue; the one-argument constructor supplies -1 for both update sequences and
 * Immutable.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.ValueMutability;

/**
 * Implementation of a reference to a Locator resource in the model
 * 
 */
public class UiLocatorValueImpl extends AbstractUriBasedValue implements IUiLocatorValue {

    public UiLocatorValueImpl() {
    }

    public UiLocatorValueImpl(String uri) {
        this(uri, -1, -1, ValueMutability.Immutable);
    }

    public UiLocatorValueImpl(String uri, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
        super(uri, createdUpdateSeq, updatedUpdateSeq, valueMutability);
    }
}
