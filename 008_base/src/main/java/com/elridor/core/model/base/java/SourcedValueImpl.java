/*
 * Holds a source URI alongside the value state inherited from AbstractValue, and reports itself as
 * neither anchored nor a reference. The URI travels in the portable form as an attribute with
 * field index 20, written and read after the base class fields. Both directions call the
 * superclass first, so the field order stays the same either way.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.ISourcedValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An embedded value with an associated reference value to an external source of the data
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)
public class SourcedValueImpl extends AbstractValue implements ISourcedValue {

  public static final String PORTABLE_TAG = "sourced";

  /**
   * Not annotated, so with XmlAccessType.NONE JAXB does not bind it; the portable methods below
   * carry it.
   */
  private String uri;

  public SourcedValueImpl() {
  }

  public SourcedValueImpl(String refUri) {
    // Uses -1 for both update sequence numbers and makes the value Immutable.
    this(refUri, -1, -1, ValueMutability.Immutable);
  }

  public SourcedValueImpl(String refUri, int createdUpdateSeq, int updateUpdateSeq, ValueMutability valueMutability) {
    this.uri = refUri;
    setCreatedUpdateSeq(createdUpdateSeq);
    setUpdatedUpdateSeq(updateUpdateSeq);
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
  public String getUri() {
    return uri;
  }

  @Override
  public void setUri(String refUri) {
    this.uri = refUri;
  }

  @Override
  public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure {
    return null;
  }

  @Override
  public Object fromPortable(IPortableSerializer serializer) {
    super.fromPortable(serializer);
    // Reading must mirror toPortable: superclass fields first, then index 20 with the same name
    // and placement; a missing attribute falls back to the null default.
    uri = serializer.getString(20, "uri", IPortable.FieldPlacement.AsAttribute,null);
    return this;
}

@Override
public void toPortable(IPortableSerializer serializer) {
    super.toPortable(serializer);
    serializer.put(uri, 20, "uri", IPortable.FieldPlacement.AsAttribute, null);
}    
}
