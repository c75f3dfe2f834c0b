package com.elridor.core.model.base.java;

/**
 * Base class for value types of primitive values.
 */
public abstract class PrimitiveValueType extends ValueTypeBase {

  /**
   * All subclasses inherit being general purpose.
   */
  @Override
  public boolean isGeneralPurpose() {
    return true;
  }
}
