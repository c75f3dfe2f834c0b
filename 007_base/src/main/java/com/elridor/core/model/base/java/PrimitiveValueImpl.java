package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.ValueMutability;

import java.io.Serializable;

/**
 * Primitive implementation of {@link IPrimitiveValue}.
 */
public class PrimitiveValueImpl extends AbstractValue implements IPrimitiveValue {

  public static final String PORTABLE_TAG = "value";

  /**
   * The actual value--a primitive type.
   */
  private Serializable value;

  /**
   * Determines whether the "escaping" of the run-time value (as a String) is disabled or not.
   */
  private boolean escapingDisabled = false;

  /**
   * Constructor for portable.
   */
  public PrimitiveValueImpl() {
  }

  /**
   * Constructor (default ids)
   * 
   * @param serializable
   *          The value
   */
  public PrimitiveValueImpl(Serializable serializable) {
    // Defaults to -1 for both update sequences and to Immutable.
    this(serializable,
        -1,
        -1,
        ValueMutability.Immutable);
  }

  /**
   * Constructor
   * 
   * @param serializable
   *          The value
   * @param createdUpdateSeq
   *          The update sequencer of the 'create' update
   * @param updatedUpdateSeq
   *          The update sequencer of the 'last/latest' update
   * @param valueMutability
   *          The mutability status of the value
   */
  public PrimitiveValueImpl(Serializable serializable, int createdUpdateSeq, int updatedUpdateSeq,
      ValueMutability valueMutability) {
    // The value is stored as given, without copying.
    this.value = serializable;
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
  public Serializable getValue() {
    return value;
  }

  @Override
  public boolean isEscapingDisabled() {
    return escapingDisabled;
  }

  /**
   * Enables or disables escaping of String representations.
   * 
   * @param disableEscaping
   *          If true, escaping is disabled
   */
  public void setDisableEscaping(boolean disableEscaping) {
    // Fires no property change. True means String forms are not escaped.
    escapingDisabled = disableEscaping;
  }

  /**
   * The super class reads its fields first, then ids 20 and 21. This order mirrors toPortable.
   */
  @Override
  public Object fromPortable(IPortableSerializer serializer) {

    // First, call super's fromPortable implementation
    super.fromPortable(serializer);

    // Second, read this class...

    // value - content
    this.value = (Serializable) serializer.get(
        20,
        "value",
        IPortable.FieldPlacement.AsContent,
        null,
        "valueClass");

    // escapingDisabled - Attribute
    this.escapingDisabled = serializer.getBoolean(
        21,
        "escapingDisabled",
        IPortable.FieldPlacement.AsAttribute,
        false);

    // Returns this so the caller can use the filled-in instance.
    return this;
  }

  @Override
  public void toPortable(IPortableSerializer serializer) {

    // First, call super's toPortable implementation
    super.toPortable(serializer);

    // Second, write this class...
    serializer.put(this.value, 20, "value", IPortable.FieldPlacement.AsContent, null, "valueClass");

    // The value is written with a "valueClass" attribute so fromPortable can rebuild it as the
    // same type.
    serializer.put(this.escapingDisabled, 21, "escapingDisabled", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
  }

  @Override
  public String toString() {
    // The value id is printed in hex, e.g. 255 prints as "ff"; a null id prints "null".
    return "PrimitiveValueImpl [ value: " + value
        + ", valueId="
        + (getValueId() == null ? "null" : Long.toHexString(getValueId()))
        + ", createdUpdateSeq="
        + getCreatedUpdateSeq()
        + ", updatedUpdateSeq="
        + getUpdatedUpdateSeq()
        + "]";
  }

  @Override
  public boolean isNull() {
    if (value == null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isEmpty() {
    // Only an empty String counts as empty. A null value or any non-String value, such as 0,
    // returns false.
    if (value instanceof String) {
      String valueString = (String) value;
      return valueString.isEmpty();
    } else {
      return false;
    }
  }
}
