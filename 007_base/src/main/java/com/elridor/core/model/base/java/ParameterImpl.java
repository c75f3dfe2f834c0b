/*
 * Holds the description of one parameter: its name, title, documentation, flags, default value and
 * scope, direction, source value and list of value types. Changes to most of these properties are
 * reported through the inherited firePropertyChange. The parameter also listens to its own value
 * types: each type added is registered with this object as listener, and any event from one is
 * re-fired as a change of "valueTypes", so observers of the parameter learn of edits inside its
 * types. The group is looked up lazily by name through the parent, and fromPortable and toPortable
 * read and write the same fields under matching ids and tags.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IHasParameterGroups;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IParameterGroup;
import com.elridor.core.model.base.api.IPortable;
import com.elridor.core.model.base.api.IPortableSerializer;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.ValueScope;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of {@link IParameter}
 */
public class ParameterImpl extends PropertyChangeBase
    implements IParameter, PropertyChangeListener {

  public static final String PORTABLE_TAG = "param";

  /**
   * Set only through setParent and not written by toPortable; getParameterGroup consults it only
   * when it also implements IHasParameterGroups.
   */
  protected IHasParameters parent;

  /**
   * Name used to look up parameterGroup; this name, not the group object, is what toPortable
   * writes.
   */
  private String parameterGroupName;

  /**
   * Cache filled by getParameterGroup on the first successful lookup.
   */
  private IParameterGroup parameterGroup;

  protected Class<?> parameterType;

  protected String name;

  protected String title;

  protected IFormattedContent summary;

  protected IFormattedContent remarks;

  protected String documentationUrlString;

  protected boolean mandatory;

  protected boolean password;

  protected String defaultValue;

  protected boolean internal;

  /**
   * Persisted as the enum constant name under the "defaultScope" attribute.
   */
  protected ValueScope defaultValueScope;

  protected boolean linked;

  protected String linkedToUrl;

  /**
   * May stay null until a type is added; while an entry is in this list, this parameter is
   * registered as its property-change listener.
   */
  protected List<IValueType> valueTypes;

  protected IValue sourceValue;

  /**
   * A null direction is written as In, and an absent one is read back as In.
   */
  protected IParameter.ParameterDirection parameterDirection;

  protected boolean manuallyResolved;

  /**
   * @see com.elridor.core.model.base.api.IParameter#getName()
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setName(java.lang.String)
   */
  @Override
  public void setName(String name) {
    // The old value is captured before assignment so listeners receive both the previous and the
    // new name.
    String oldName = this.name;
    this.name = name;
    firePropertyChange("name", oldName, name);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getTitle()
   */
  @Override
  public String getTitle() {
    // A null title is replaced by the name with its first character upper-cased, e.g. name
    // "timeout" gives "Timeout" and "x" gives "X". The result is stored in the field, so later
    // name changes leave it as it is until setTitle is called. A null or empty name leaves the
    // title null, and it is derived again on the next call.
    if (title == null) {
      String titleFromName =
          name == null || name.isEmpty() ? null
              : Character.toUpperCase(name.charAt(0)) + (name.length() == 1 ? "" : name.substring(1));
      title = titleFromName;
    }
    return title;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setTitle(java.lang.String)
   */
  @Override
  public void setTitle(String title) {
    String oldTitle = this.title;
    this.title = title;
    firePropertyChange("title", oldTitle, title);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getSummary()
   */
  @Override
  public IFormattedContent getSummary() {
    return summary;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setSummary(com.elridor.core.model.base.api.IFormattedContent)
   */
  @Override
  public void setSummary(IFormattedContent summary) {
    IFormattedContent oldSummary = this.summary;
    this.summary = summary;
    firePropertyChange("summary", oldSummary, summary);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getRemarks()
   */
  @Override
  public IFormattedContent getRemarks() {
    return remarks;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setRemarks(com.elridor.core.model.base.api.IFormattedContent)
   */
  @Override
  public void setRemarks(IFormattedContent remarks) {
    IFormattedContent oldRemarks = this.remarks;
    this.remarks = remarks;
    firePropertyChange("remarks", oldRemarks, remarks);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getDocumentationUrlString()
   */
  @Override
  public String getDocumentationUrlString() {
    return documentationUrlString;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setDocumentationUrlString(String)
   */
  @Override
  public void setDocumentationUrlString(String urlString) {
    this.documentationUrlString = urlString;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#isInternal()
   */
  @Override
  public boolean isInternal() {
    return internal;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#isMandatory()
   */
  @Override
  public boolean isMandatory() {
    return mandatory;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getDefaultValue()
   */
  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setDefaultValue(java.lang.String)
   */
  @Override
  public void setDefaultValue(String value) {
    String defaultValue = this.defaultValue;
    this.defaultValue = value;
    firePropertyChange("defaultValue", defaultValue, value);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getValueTypes()
   */
  @Override
  public List<IValueType> getValueTypes() {
    return valueTypes;
  }

  /**
   *
   * @see com.elridor.core.model.base.api.IParameter#setValueTypes(java.util.List)
   */
  @Override
  public void setValueTypes(List<IValueType> valueTypes) {
    // Listeners are moved from the old list to the new one, so entries no longer held stop
    // forwarding events to this parameter; the old and new lists are reported together as one
    // change.
    List oldValueTypes = this.valueTypes;
    if (oldValueTypes != null) {
      // The old list is raw-typed, so each entry is cast back to IValueType.
      for (Object vt : oldValueTypes) {
        ((IValueType) vt).removePropertyChangeListener(this);
      }
    }
    this.valueTypes = valueTypes;
    // A null list is accepted and leaves no types attached.
    if (this.valueTypes != null) {
      for (IValueType vt : this.valueTypes) {
        vt.addPropertyChangeListener(this);
      }
    }
    this.valueTypes = valueTypes;
    firePropertyChange("valueTypes", oldValueTypes, valueTypes);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setValueType(com.elridor.core.model.base.api.IValueType)
   */
  @Override
  public void setValueType(IValueType valueType) {
    // Entries are removed from the last index down, so each removal leaves the lower indices
    // unchanged. With three types this removes indices 2, 1 and 0, firing one indexed event each,
    // before the single add.
    if (this.valueTypes != null) {
      for (int i = valueTypes.size() - 1; i >= 0; i--) {
        removeValueType(valueTypes.get(i));
      }
    }
    addValueType(valueType);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#addValueType(com.elridor.core.model.base.api.IValueType)
   */
  @Override
  public void addValueType(IValueType valueType) {
    // The list is created on the first add, so a parameter that was read with no types can still
    // take one.
    if (valueTypes == null) {
      valueTypes = new ArrayList<>();
    }
    // The new element's index equals the size before the add, e.g. 0 for the first type; it is
    // passed together with a null old value.
    int atIndex = valueTypes.size();
    valueTypes.add(valueType);
    // valueType must be non-null, since the listener is registered on it right after it is added.
    valueType.addPropertyChangeListener(this);
    firePropertyChange("valueTypes", atIndex, null, valueType);
  }

  @Override
  public void removeValueType(IValueType valueType) {
    // A null list, or a type not found by indexOf (which compares with equals), makes this a no-op
    // that fires no event.
    if (valueTypes == null) {
      return;
    }
    int atIndex = valueTypes.indexOf(valueType);
    if (atIndex < 0) {
      return;
    }
    // Only the first matching entry is removed. Its listener is detached, and its former index is
    // reported with the removed type as the old value.
    valueTypes.remove(atIndex);
    valueType.removePropertyChangeListener(this);
    firePropertyChange("valueTypes", atIndex, valueType, null);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#isPassword()
   */
  @Override
  public boolean isPassword() {
    return password;
  }

  @Override
  public ParameterDirection getParameterDirection() {
    return parameterDirection;
  }

  @Override
  public void setParameterDirection(ParameterDirection parameterDirection) {
    ParameterDirection oldParameterDirection = this.parameterDirection;
    this.parameterDirection = parameterDirection;
    firePropertyChange("parameterDirection", oldParameterDirection, parameterDirection);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getParameterGroupName()
   */
  @Override
  public String getParameterGroupName() {
    return parameterGroupName;
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#setParameterGroupName(String)
   */
  @Override
  public void setParameterGroupName(String groupName) {
    String oldParameterGroupName = this.parameterGroupName;
    this.parameterGroupName = groupName;
    firePropertyChange("parameterGroupName", oldParameterGroupName, groupName);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getParameterGroup()
   */
  @Override
  public IParameterGroup getParameterGroup() {
    // Once found, the group is returned from the cache without consulting the name or the parent
    // again.
    if (parameterGroup != null) {
      return parameterGroup;
    }
    // A missing or empty name, or a parent that cannot hold groups, yields null and leaves the
    // cache empty, so the lookup is retried on the next call.
    if (parameterGroupName == null || parameterGroupName.isEmpty()) {
      return null;
    }
    if (!(parent instanceof IHasParameterGroups)) {
      return null;
    }
    IHasParameterGroups hasParameterGroups = (IHasParameterGroups) parent;
    // If the parent has no group of that name and returns null, the cache stays null as well.
    parameterGroup = hasParameterGroups.getParameterGroup(parameterGroupName);
    return parameterGroup;
  }

  /** {@inheritDoc} */
  @Override
  public IHasParameters getParent() {
    return parent;
  }

  /** {@inheritDoc} */
  @Override
  public void setParent(IHasParameters parent) {
    this.parent = parent;
  }

  @Override
  public String getLinkedToUrl() {
    return linkedToUrl;
  }

  @Override
  public void setLinkedToUrl(String url) {
    String oldLinkedToUrl = this.linkedToUrl;
    this.linkedToUrl = url;
    firePropertyChange("linkedToUrl", oldLinkedToUrl, url);
  }

  @Override
  public boolean isLinked() {
    return linked;
  }

  @Override
  public void setLinked(boolean linked) {
    // The old and new values are both passed as Boolean objects.
    Boolean oldLinked = this.linked;
    this.linked = linked;
    firePropertyChange("linked", oldLinked, Boolean.valueOf(linked));
  }

  @Override
  public boolean isManuallyResolved() {
    return manuallyResolved;
  }

  @Override
  public void setManuallyResolved(boolean value) {
    this.manuallyResolved = value;
  }

  /**
   * @see com.elridor.core.model.base.api.IPortable#fromPortable(com.elridor.core.model.base.api.IPortableSerializer)
   */
  @Override
  public Object fromPortable(IPortableSerializer serializer) {

    // name - attribute
    this.name = serializer.getString(
        1,
        "name",
        IPortable.FieldPlacement.AsAttribute,
        null);

    // title - attribute
    this.title = serializer.getString(
        2,
        "title",
        IPortable.FieldPlacement.AsAttribute,
        null);

    // summary - content of summary
    this.summary = (IFormattedContent) serializer.getPortable(
        3,
        "summary",
        "content",
        IPortable.FieldPlacement.AsElement,
        null);

    // remarks - content of remarks
    this.remarks = (IFormattedContent) serializer.getPortable(
        4,
        "remarks",
        "content",
        IPortable.FieldPlacement.AsElement,
        null);

    // documentationUrlString - element
    this.documentationUrlString = serializer.getString(
        5,
        "docUrl",
        IPortable.FieldPlacement.AsElement,
        null);

    // parameterGroupName - attribute
    setParameterGroupName(serializer.getString(
        6,
        "group",
        IPortable.FieldPlacement.AsAttribute,
        null));

    // mandatory - attribute
    this.mandatory = serializer.getBoolean(
        7,
        "mandatory",
        IPortable.FieldPlacement.AsAttribute,
        false);

    // defaultValue - element
    this.defaultValue = serializer.getString(
        8,
        "defaultValue",
        IPortable.FieldPlacement.AsElement,
        null);

    // Goes through setValueTypes rather than assigning the field, so the types just read get this
    // parameter as listener and any types held before the read are detached.
    setValueTypes(
        (List) serializer.getList(
            9,
            "type",
            IPortable.FieldPlacement.AsListItem,
            null));

    // internal - attribute
    this.internal = serializer.getBoolean(
        10,
        "internal",
        IPortable.FieldPlacement.AsAttribute,
        false);

    // password - attribute
    this.password = serializer.getBoolean(
        11,
        "password",
        IPortable.FieldPlacement.AsAttribute,
        false);

    // linked - attribute
    this.linked = serializer.getBoolean(
        14,
        "linked",
        IPortable.FieldPlacement.AsAttribute,
        false);

    // linkedToUrl - attribute
    this.linkedToUrl = serializer.getString(
        15,
        "linkedToUrl",
        IPortable.FieldPlacement.AsAttribute,
        null);

    // The scope is stored as its enum constant name, matching what toPortable writes for field 16.
    String scopeString = serializer.getString(
        16,
        "defaultScope",
        IPortable.FieldPlacement.AsAttribute,
        null);
    // A missing attribute gives a null scope; a string that is not a ValueScope constant name
    // makes valueOf throw IllegalArgumentException.
    this.defaultValueScope = scopeString == null ? null : ValueScope.valueOf(scopeString);

    // sourceValue - value: element here, but class as attribute
    setSourceValue((IValue) serializer.get(
        17,
        "sourceValue",
        IPortable.FieldPlacement.AsElement,
        null,
        "class"));

    // parameterDirection - element
    final String paramDirectionString = serializer.getString(
        18,
        "parameterDirection",
        IPortable.FieldPlacement.AsElement,
        ParameterDirection.In.name());
    // The serializer default is In, and null is also mapped to In, so an absent element yields In;
    // an unknown name makes valueOf throw IllegalArgumentException.
    this.parameterDirection =
        paramDirectionString == null ? ParameterDirection.In : ParameterDirection.valueOf(paramDirectionString);

    // manuallyResolved - attribute
    this.manuallyResolved = serializer.getBoolean(
        19,
        "manuallyResolved",
        IPortable.FieldPlacement.AsAttribute,
        false);

    // Returns this same instance, filled in place.
    return this;
  }

  /**
   * @see com.elridor.core.model.base.api.IPortable#toPortable(com.elridor.core.model.base.api.IPortableSerializer)
   */
  @Override
  public void toPortable(IPortableSerializer serializer) {
    // Each field is written with the same id, tag and placement that fromPortable reads, so a
    // written parameter reads back with these values; parent and the cached group are not written.
    serializer.put(this.name, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(this.title, 2, "title", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(this.summary, 3, "summary", IPortable.FieldPlacement.AsElement, null);
    serializer.put(this.remarks, 4, "remarks", IPortable.FieldPlacement.AsElement, null);
    serializer.put(this.documentationUrlString, 5, "docUrl", IPortable.FieldPlacement.AsElement, null);
    // Only the group name is written; after reading, the group object is found again through
    // getParameterGroup.
    serializer.put(this.getParameterGroupName(), 6, "group", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(this.mandatory, 7, "mandatory", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    serializer.put(this.defaultValue, 8, "defaultValue", IPortable.FieldPlacement.AsElement, null);
    // The list is written as list items tagged "type", the form that fromPortable passes back to
    // setValueTypes.
    serializer.put(this.valueTypes, 9, "type", IPortable.FieldPlacement.AsListItem, null);
    serializer.put(this.internal, 10, "internal", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    serializer.put(this.password, 11, "password", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    serializer.put(this.linked, 14, "linked", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
    serializer.put(this.linkedToUrl, 15, "linkedToUrl", IPortable.FieldPlacement.AsAttribute, null);
    // A null scope is written as null, which fromPortable turns back into null.
    serializer.put(this.defaultValueScope == null ? null : this.defaultValueScope.name(),
        16,
        "defaultScope",
        IPortable.FieldPlacement.AsAttribute,
        null);
    // The value's class is recorded under the extra "class" tag, matching the read that passes the
    // same tag.
    serializer.put(this.sourceValue, 17, "sourceValue", IPortable.FieldPlacement.AsElement, null, "class");
    // A null direction is written as In, so after a round trip a null direction becomes In.
    serializer.put(parameterDirection == null ? ParameterDirection.In.name() : parameterDirection.name(),
        18,
        "parameterDirection",
        IPortable.FieldPlacement.AsElement,
        ParameterDirection.In.name());
    serializer.put(this.manuallyResolved, 19, "manuallyResolved", IPortable.FieldPlacement.AsAttribute, Boolean.FALSE);
  }

  /**
   * @see com.elridor.core.model.base.api.IParameter#getDefaultValueScope()
   */
  @Override
  public ValueScope getDefaultValueScope() {
    return defaultValueScope;
  }

  @Override
  public void setDefaultValueScope(ValueScope scope) {
    ValueScope oldDefaultValueScope = this.defaultValueScope;
    this.defaultValueScope = scope;
    firePropertyChange("defaultValueScope", oldDefaultValueScope, scope);
  }

  @Override
  public IValue getSourceValue() {
    return sourceValue;
  }

  @Override
  public void setSourceValue(IValue argumentValue) {
    IValue oldSourceValue = this.sourceValue;
    this.sourceValue = argumentValue;
    firePropertyChange("sourceValue", oldSourceValue, argumentValue);
  }

  /**
   * 
   * @see com.elridor.core.model.base.api.IParameter#hasValueType(java.lang.Class)
   */
  @Override
  public boolean hasValueType(Class<? extends IValueType> valueType) {
    // Delegates to getValueType, so subclasses of the given class also count as matches.
    if (getValueType(valueType) != null) {
      return true;
    }
    return false;
  }

  /**
   * 
   * @see com.elridor.core.model.base.api.IParameter#getValueType(java.lang.Class)
   */
  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  @Override
  public <T extends IValueType> T getValueType(Class<T> valueType) {
    // Returns the first entry whose runtime class is valueType or a subclass of it. For example,
    // with the list [RegexValueType, SourcedValueType], a query for ValueTypeBase returns the
    // RegexValueType entry. A null list or no match gives null.
    if (valueTypes == null) {
      return null;
    }
    for (IValueType vt : valueTypes) {
      if (valueType.isAssignableFrom(vt.getClass())) {
        return (T) vt;
      }
    }
    return null;
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Only events whose source is a value type are re-fired, with null as the old value and the
    // whole current list as the new one, so any edit inside a type shows up as a change of
    // "valueTypes".
    if (event.getSource() instanceof IValueType) {
      firePropertyChange("valueTypes", null, valueTypes);
    }
  }
}
