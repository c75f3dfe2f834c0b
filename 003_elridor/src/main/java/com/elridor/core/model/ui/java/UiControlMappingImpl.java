/*
 * Describes one mapped UI control, such as a text field, checkbox, select or link, on top of the
 * typed component mapping base class. It adds facet, required, read-only, page control and default
 * interaction settings. fromPortable and toPortable read and write these five settings as
 * attributes with ids 31 to 35, after the superclass handles its own fields. getValueType derives
 * a value type from the control type string when none is configured, and getPowField turns the
 * mapping into a single page object Field built from that value type, the resolved locator and the
 * page control setting.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.FindByType;
import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.BooleanValueType;
import com.elridor.core.model.base.java.ChoiceValueType;
import com.elridor.core.model.base.java.DateTimeValueType;
import com.elridor.core.model.base.java.DateValueType;
import com.elridor.core.model.base.java.LinkValueType;
import com.elridor.core.model.base.java.TextValueType;
import com.elridor.core.model.ui.api.IUiComponentMapping;
import com.elridor.core.model.ui.api.IUiConnectionHandler;
import com.elridor.core.model.ui.api.IUiControlMapping;
import com.elridor.core.model.ui.api.UiFacet;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.eclipse.chrome.ide.model.Field;
import com.elridor.eclipse.chrome.ide.model.ValueType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UiControlMappingImpl extends AbstractTypedUiComponentMapping
    implements IUiControlMapping {

  /**
   * Public tag name for this mapping type; nothing inside this class reads it.
   */
  public static final String PORTABLE_TAG = "uiControl";
  /**
   * May be null; it is persisted by enum constant name, so renaming a UiFacet constant stops saved
   * mappings from loading.
   */
  private UiFacet facet;
  private boolean required;
  private boolean readonly;
  /**
   * When this is non-null, getPowField emits a PageControl field and uses this value as the
   * field's type; otherwise it emits a WebElement field.
   */
  private String pageControl;
  private String defaultInteraction;

  @Override
  public UiFacet getFacet() {
    return this.facet;
  }

  @Override
  public void setFacet(final UiFacet facet) {
    this.facet = facet;
  }

  @Override
  public boolean isRequired() {
    return this.required;
  }

  @Override
  public void setRequired(final boolean required) {
    this.required = required;
  }

  @Override
  public boolean isReadonly() {
    return this.readonly;
  }

  @Override
  public void setReadonly(final boolean readonly) {
    this.readonly = readonly;
  }

  /**
   * Controls are leaf mappings and report that they take no child component mappings.
   */
  @Override
  public boolean supportsChildComponentMappings() {
    return false;
  }

  @Override
  public String getPageControl() {
    return this.pageControl;
  }

  @Override
  public void setPageControl(final String pageControl) {
    this.pageControl = pageControl;
  }

  @Override
  public String getDefaultInteraction() { return defaultInteraction; }

  @Override
  public void setDefaultInteraction(String defaultInteraction) {
    this.defaultInteraction = defaultInteraction;
  }

  @Override
  public Object fromPortable(final IPortableSerializer in) {
    // The superclass reads first, matching toPortable, which also writes superclass fields before
    // ids 31 to 35.
    super.fromPortable(in);
    final String facetString = in.getString(31, "facet",
        IPortable.FieldPlacement.AsAttribute, null);
    // An absent attribute leaves the facet null; an unknown name makes UiFacet.valueOf throw
    // IllegalArgumentException.
    this.facet = (facetString == null ? null : UiFacet.valueOf(facetString));
    // Missing boolean attributes default to false.
    this.required = in.getBoolean(32, "required",
        IPortable.FieldPlacement.AsAttribute, Boolean.FALSE).booleanValue();
    this.readonly = in.getBoolean(33, "readonly",
        IPortable.FieldPlacement.AsAttribute, Boolean.FALSE).booleanValue();
    this.pageControl = in.getString(34, "pageControl", IPortable.FieldPlacement.AsAttribute,
        null);
    this.defaultInteraction = in.getString(35, "defaultInteraction", IPortable.FieldPlacement.AsAttribute,
        null);
    return this;
  }

  @Override
  public void toPortable(final IPortableSerializer out) {
    // Uses the same ids, names, placement and defaults as fromPortable, so both sides must change
    // together or saved data will not read back the same.
    super.toPortable(out);
    // A null facet is written as null, matching the null default that fromPortable reads back as
    // no facet.
    out.put(this.facet == null ? null : this.facet.name(), 31, "facet",
        IPortable.FieldPlacement.AsAttribute, null);
    out.put(Boolean.valueOf(this.required), 32, "required", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    out.put(Boolean.valueOf(this.readonly), 33, "readonly", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    out.put(this.pageControl, 34, "pageControl", IPortable.FieldPlacement.AsAttribute, null);
    out.put(this.defaultInteraction, 35, "defaultInteraction", IPortable.FieldPlacement.AsAttribute, null);
  }

  @Override
  public IValueType getValueType() {
    // An explicitly configured value type wins, and only the first in the list is used; the
    // control type is consulted only when the list yields none.
    final IValueType valueType = CollectionSupport.first(getValueTypes());
    if (valueType != null) {
      return valueType;
    }
    // Each branch compares getType() with an enum constant name, so a null or unrecognised type
    // falls through to TextValueType; for example "date" gives a DateValueType and
    // "rowSelectionCheckbox" a BooleanValueType. Every call builds a new instance.
    if (UiControlType.radio.name().equals(getType()) || UiControlType.checkbox.name()
        .equals(getType()) || UiControlType.rowSelectionCheckbox.name().equals(getType())) {
      return new BooleanValueType();
    } else if (UiControlType.select.name().equals(getType())) {
      return new ChoiceValueType();
    } else if (UiControlType.date.name().equals(getType())) {
      return new DateValueType();
    } else if (UiControlType.dateTime.name().equals(getType())) {
      return new DateTimeValueType();
    } else if (UiControlType.sfMultiSelect.name().equals(getType())) {
      final ChoiceValueType result = new ChoiceValueType();
      result.addValueTypeConstraint("multiSelection", Boolean.valueOf(true));
      return result;
    } else if (UiControlType.pageControl.name().equals(getType())) {
      // Page controls carry no value type, so getPowField then sets none on the field.
      return null;
    } else if (UiControlType.link.name().equals(getType())) {
      return new LinkValueType();
    } else {
      return new TextValueType();
    }
  }

  @Override
  public boolean isSelect() {
    return UiControlType.select.name().equals(getType());
  }

  @Override
  public boolean canInteract() {
    return true;
  }

  @Override
  public List<Field> getPowField(final Object testProject, final IRuntimeConfiguration runtimeConfiguration,
      final IConnectionDetails connectionDetails, final IRuntimeConnection runtimeConnection,
      final IUiConnectionHandler uiConnectionHandler, final List<IUiComponentMapping> parentBlocks, final Class<?> pageObjectClass) {
    // The field id is the mapping path built from this mapping and its name.
    final String fieldId = UiMappingSupport.getPath(this, null, getName());
    final String findByLocator = getXpath(runtimeConfiguration, runtimeConnection, connectionDetails, uiConnectionHandler);
    FindByType findByType = getLocatorType();
    // With no explicit locator type but a non-empty locator, the locator is treated as XPath; with
    // neither, the field gets a null locator type.
    if (findByType == null && !StringUtils.isEmpty(findByLocator)) {
      findByType = FindByType.XPath;
    }
    // Page controls become PageControl fields, whose type is then overwritten with the page
    // control value.
    final Field.FieldType fieldType = this.pageControl == null ? Field.FieldType.WebElement : Field.FieldType.PageControl;
    final Field powField = new Field(fieldId, fieldType, getName(), getLabel(),
        getBinding(), findByType == null ? null : findByType.name(), findByLocator);
    powField.setAlternateLabel(getAlternateLabel());
    powField.setDefaultInteraction(this.getDefaultInteraction());
    if (this.pageControl != null) {
      powField.setType(this.pageControl);
    }

    // Properties are copied only when the map is non-null and non-empty.
    if (!CollectionSupport.isNullOrEmpty(getProperties())) {
      powField.setPropertiesFromMap(getProperties());
    }

    // For a pageControl type with no configured value types, getValueType returns null and the
    // field gets no value type.
    final IValueType firstValueType = getValueType();
    if (firstValueType != null) {
      powField.setValueType(
          new ValueType(firstValueType.getName(), firstValueType.getValueTypeConstraints()));
    } else {
      getBinding();
    }
    // The list always holds just this one field; addChildPowFields receives the new field but not
    // the list.
    final List<Field> result = new ArrayList<>();
    result.add(powField);
    addChildPowFields(testProject, runtimeConfiguration, connectionDetails, runtimeConnection, uiConnectionHandler, parentBlocks, powField);
    return result;
  }
}
