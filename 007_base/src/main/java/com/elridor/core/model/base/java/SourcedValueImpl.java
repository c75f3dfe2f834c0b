package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.ISourcedValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueMutability;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Primitive implementation of {@link ISourcedValue}.
 */
@XmlRootElement(name = "value")
@XmlAccessorType(XmlAccessType.NONE)
public class SourcedValueImpl extends AbstractValue implements ISourcedValue {

  public static final String PORTABLE_TAG = "sourced";

  /**
   * The URI to the actual value--a String representation that can be interpreted by a ValueType.
   */
  private String uri;

  /**
   * Constructor for portable reading; uri stays null until fromPortable.
   */
  public SourcedValueImpl() {
  }

  public SourcedValueImpl(String uri) {
    // Defaults to -1 for both update sequences and to Immutable.
    this(uri,
        -1,
        -1,
        ValueMutability.Immutable);
  }

  /**
   * Constructor of a sourced value.
   * 
   * @param uri
   *          The URI containing the actual string representation of the data. It is not
   *          interpreted here.
   * @param createdUpdateSeq
   *          The update sequencer of the 'created' update
   * @param updatedUpdateSeq
   *          The update sequencer of the 'updated' update
   * @param valueMutability
   *          The mutability status of the value
   */
  public SourcedValueImpl(String uri, int createdUpdateSeq, int updatedUpdateSeq, ValueMutability valueMutability) {
    this.uri = uri;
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
  public String getUri() {
    return uri;
  }

  @Override
  public void setUri(String uri) {
    // Fires no property change and ignores the value's mutability setting.
    this.uri = uri;
  }

  /**
   * Always returns 'null'.
   * 
   * @param context
   *          Not used by this implementation.
   * @return Always 'null'.
   */
  @Override
  public IValue resolve(IValueResolutionContext context) throws ValueResolutionFailure {
    // This never reads the uri, so callers must handle a null result.
    return null;
  }

  /**
   * The super class reads its fields first, then the uri as attribute id 20. This order mirrors
   * toPortable.
   */
  @Override
  public Object fromPortable(IPortableSerializer serializer) {

    // First, call super's fromPortable implementation
    super.fromPortable(serializer);

    // Second, read this class...

    // uri - Attribute
    this.uri = serializer.getString(
        20,
        "uri",
        IPortable.FieldPlacement.AsAttribute,
        null);

    return this;
  }

  @Override
  public void toPortable(IPortableSerializer serializer) {

    // First, call super's toPortable implementation
    super.toPortable(serializer);

    // Second, write this class...
    serializer.put(this.uri, 20, "uri", IPortable.FieldPlacement.AsAttribute, null);
  }
}
