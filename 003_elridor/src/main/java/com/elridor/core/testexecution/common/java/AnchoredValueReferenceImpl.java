/*
 * A value that reports itself as both a reference and anchored, unconditionally; all other
 * behaviour comes from AbstractValue.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IAnchoredValueReference;
import com.elridor.core.model.base.java.AbstractValue;

/**
 * A value reference that is always anchored.
 *
 */
public class AnchoredValueReferenceImpl extends AbstractValue implements IAnchoredValueReference {

    public final static String PORTABLE_TAG = "anchoredRef";

    @Override
    public boolean isAnchored() {
        return true;
    }

    @Override
    public boolean isReference() {
        return true;
    }
}
