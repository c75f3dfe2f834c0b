/*
 * Holds a UI field assertion (a result name, a field locator, an optional row locator and a list
 * of attribute assertions) as a value that can be resolved and serialized. It listens to each
 * attribute assertion it holds and re-fires any of their changes as an "attributeAssertions"
 * change, so observers of this object also see edits made inside the list. setAttributeAssertions,
 * addAttributeAssertion and removeAttributeAssertion keep that listener registration in step with
 * the list, and fromPortable loads the list through setAttributeAssertions. resolve returns this
 * object when no attribute value changes; otherwise it returns a new copy holding the resolved
 * attribute assertions.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.exceptions.ValueResolutionFailure;
import com.elridor.core.model.base.api.resolvable.IValueResolutionContext;
import com.elridor.core.model.base.java.AbstractValue;
import com.elridor.core.model.ui.api.IUiAttributeAssertion;
import com.elridor.core.model.ui.api.IUiFieldAssertion;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class UiFieldAssertionImpl extends AbstractValue
    implements IUiFieldAssertion, PropertyChangeListener {

  /**
   * The fields are public, so direct writes skip the property change events and listener wiring
   * that the setters perform.
   */
  public String resultName;
  public IUiLocatorValue fieldLocator;
  public List<IUiAttributeAssertion> attributeAssertions;
  public String uiRowLocator;

  /**
   * This no-argument constructor is reachable only from this class or by reflection, and it leaves
   * every field null.
   */
  private UiFieldAssertionImpl() {
  }

  protected UiFieldAssertionImpl(final String resultName) {
    this.resultName = resultName;
  }

  /**
   * Copy used by resolve: it takes the result name and both locators from the source but assigns
   * the new list directly, so the copy is not registered as a listener on its attribute
   * assertions.
   */
  protected UiFieldAssertionImpl(final IUiFieldAssertion copyFieldAssertion,
      final List<IUiAttributeAssertion> attributeAssertions) {
    this.resultName = copyFieldAssertion.getResultName();
    this.fieldLocator = copyFieldAssertion.getFieldLocator();
    this.attributeAssertions = attributeAssertions;
    this.uiRowLocator = copyFieldAssertion.getUiRowLocator();
  }

  @Override
  public String getResultName() {
    return this.resultName;
  }

  @Override
  public void setResultName(final String resultName) {
    final String oldResultName = this.resultName;
    this.resultName = resultName;
    firePropertyChange("resultName", oldResultName, resultName);
  }

  @Override
  public List<IUiAttributeAssertion> getAttributeAssertions() {
    return this.attributeAssertions;
  }

  @Override
  public IUiLocatorValue getFieldLocator() {
    return this.fieldLocator;
  }

  /**
   * Unlike the other setters, this one fires no property change event.
   */
  @Override
  public void setFieldLocator(final IUiLocatorValue fieldLocator) {
    this.fieldLocator = fieldLocator;
  }

  @Override
  public String getUiRowLocator() {
    return this.uiRowLocator;
  }

  @Override
  public void setUiRowLocator(String uiRowLocator) {
    final String oldUiRowLocator = this.uiRowLocator;
    this.uiRowLocator = uiRowLocator;
    firePropertyChange("uiRowLocator", oldUiRowLocator, uiRowLocator);
  }

  /**
   * Returns the first assertion whose attribute name equals name, or null when the list or name is
   * null or nothing matches.
   */
  @Override
  public IUiAttributeAssertion getAttributeAssertionWithAssertionName(final String name) {
    if (this.attributeAssertions != null && name != null) {
      for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
        if (name.equals(attributeAssertion.getAttributeName())) {
          return attributeAssertion;
        }
      }
    }
    return null;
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
  public void setAttributeAssertions(final List<IUiAttributeAssertion> attributeAssertions) {
    // Detaches from the old items before the list is replaced, so they stop forwarding their
    // changes here.
    if (this.attributeAssertions != null) {
      for (final IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
        attributeAssertion.removePropertyChangeListener(this);
      }
    }
    final List<IUiAttributeAssertion> oldAttributeAssertions = this.attributeAssertions;
    this.attributeAssertions = attributeAssertions;
    firePropertyChange("attributeAssertions", oldAttributeAssertions, attributeAssertions);
    this.attributeAssertions = attributeAssertions;
    // Attaches to every new item so that its later edits are re-fired by propertyChange.
    if (this.attributeAssertions != null) {
      for (final IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
        attributeAssertion.addPropertyChangeListener(this);
      }
    }
  }

  @Override
  public void addAttributeAssertion(final IUiAttributeAssertion attributeAssertion) {
    // Appends by inserting at the current size: index 2 when two assertions exist, or 0 when the
    // list is still null.
    addAttributeAssertion((this.attributeAssertions == null ? 0 : this.attributeAssertions.size()),
        attributeAssertion);
  }

  @Override
  public void addAttributeAssertion(final int atIndex,
      final IUiAttributeAssertion attributeAssertion) {
    // The list is created lazily, so any index other than 0 on a null list makes ArrayList.add
    // throw IndexOutOfBoundsException.
    if (this.attributeAssertions == null) {
      this.attributeAssertions = new ArrayList<>();
    }
    this.attributeAssertions.add(atIndex, attributeAssertion);
    // An indexed event with a null old value marks an insertion at atIndex; the listener is added
    // only after the event fires.
    firePropertyChange("attributeAssertions", atIndex, null, attributeAssertion);
    attributeAssertion.addPropertyChangeListener(this);
  }

  @Override
  public void removeAttributeAssertion(final IUiAttributeAssertion attributeAssertion) {
    if (this.attributeAssertions == null) {
      return;
    }
    // indexOf uses equals; an assertion not in the list gives -1, and remove(-1) then throws
    // IndexOutOfBoundsException before any event fires or listener changes.
    final int atIndex = this.attributeAssertions.indexOf(attributeAssertion);
    this.attributeAssertions.remove(atIndex);
    firePropertyChange("attributeAssertions", atIndex, attributeAssertion, null);
    attributeAssertion.removePropertyChangeListener(this);
  }

  @Override
  public Object fromPortable(final IPortableSerializer in) {
    // Reads ids 20 to 23 to match toPortable. Only the attribute list goes through its setter, so
    // loaded assertions get listeners while the other fields are set without events.
    this.resultName = in.getString(20, "resultName",
        IPortable.FieldPlacement.AsAttribute, null);
    this.fieldLocator = in.getPortable(21, "fieldLocator", "uiLocator",
        IPortable.FieldPlacement.AsElement, null);
    setAttributeAssertions(in.getList(22,"attributeAssertions",
        IPortable.FieldPlacement.AsElement, null));
    // Read under the literal "uiRowLocator", which must stay equal to
    // UiConstants.PARAM_UI_ROW_LOCATOR, the name toPortable writes under.
    this.uiRowLocator = in.getString(23, "uiRowLocator",
        IPortable.FieldPlacement.AsElement, null);
    return this;
  }

  @Override
  public void toPortable(final IPortableSerializer out) {
    out.put(this.resultName, 20, "resultName", IPortable.FieldPlacement.AsAttribute, null);
    out.put(this.fieldLocator, 21, "fieldLocator", IPortable.FieldPlacement.AsElement, null);
    out.put(this.attributeAssertions, 22, "attributeAssertions",
        IPortable.FieldPlacement.AsElement, null);
    out.put(this.uiRowLocator, 23, UiConstants.PARAM_UI_ROW_LOCATOR,
        IPortable.FieldPlacement.AsElement, null);
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    firePropertyChange("attributeAssertions", null, this.attributeAssertions);
  }

  @Override
  public IValue resolve(final IValueResolutionContext context)
      throws ValueResolutionFailure, InterruptedException {
    // Resolution compares by identity: an assertion counts as changed only when the context
    // returns a different object from its current value.
    boolean changed = false;
    List<IUiAttributeAssertion> resolvedAssertions = null;
    if (this.attributeAssertions != null) {
      resolvedAssertions = new ArrayList<>();
      for (IUiAttributeAssertion attributeAssertion : this.attributeAssertions) {
        final IValue resolvedValue = context.resolveValue(attributeAssertion.getValue());
        if (resolvedValue != attributeAssertion.getValue()) {
          // Only changed assertions are rebuilt with the resolved value; unchanged ones go into
          // the new list as they are.
          attributeAssertion = new UiAttributeAssertionImpl(attributeAssertion, resolvedValue);
          changed = true;
        }
        resolvedAssertions.add(attributeAssertion);
      }
    }
    // For example, with three assertions where only the second resolves to a new object, the copy
    // holds the first and third originals and a rebuilt second. With a null list or no changes,
    // this instance itself is returned.
    if (changed) {
      return new UiFieldAssertionImpl(this, resolvedAssertions);
    } else {
      return this;
    }
  }
}
