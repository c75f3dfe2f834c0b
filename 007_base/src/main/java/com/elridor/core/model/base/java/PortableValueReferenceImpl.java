/*
 * Marks a value as a reference that is not anchored; all other behaviour comes from AbstractValue.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortableValueReference;

/**
 * {@link IPortableValueReference} implementation
 */
public class PortableValueReferenceImpl extends AbstractValue implements IPortableValueReference {

  public static final String PORTABLE_TAG = "valueRef";

  @Override
  public boolean isAnchored() {
    return false;
  }

  @Override
  public boolean isReference() {
    return true;
  }
}
