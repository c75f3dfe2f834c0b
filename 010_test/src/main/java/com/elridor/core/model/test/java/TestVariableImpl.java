/*
 * Models a test variable that holds a list of values, each tied to an environment or to none, and
 * reads and writes its fields through a portable serializer. The variable listens to every value
 * it holds, so an edit to any value is passed on as a change to "values". getEffectiveValue picks
 * the value for the test project's selected environment, else an environment-less default. A value
 * with no payload is read from secure storage, and if that is empty it is read from the matching
 * Jasypt-encrypted environment's storage. toPortable writes the variable's own value only when a
 * value type is set and has no "password" constraint.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestVariable;
import com.elridor.core.model.test.api.ITestVariableValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to its own held values, and passes any other event up to the base class.
 */
public class TestVariableImpl extends ConfigurationVariableBase
  implements ITestVariable, PropertyChangeListener {
  public static final String PORTABLE_TAG = "testVariable";

  private String name;
  private String documentationUrl;
  private IFormattedContent summary;
  private IFormattedContent remarks;
  private IValueType valueType;
  /**
   * Stays null until setValues or the first addValue; each element has this variable as a listener
   * while it is in the list.
   */
  private java.util.List<ITestVariableValue> values;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    String oldName = this.name;
    this.name = name;
    firePropertyChange("name", oldName, name);
  }

  @Override
  public IValueType getValueType() {
    return valueType;
  }

  @Override
  public void setValueType(IValueType valueType) {
    IValueType oldValueType = this.valueType;
    this.valueType = valueType;
    // Listeners must watch "valueTypeName", not "valueType", to see this change.
    firePropertyChange("valueTypeName", oldValueType, valueType);
  }

  @Override
  public java.util.List<ITestVariableValue> getValues() {
    return values;
  }

  /**
   * Old values are detached before the swap, so values dropped from the variable stop forwarding
   * events. Passing null leaves the list null with nothing attached.
   */
  @Override
  public void setValues(java.util.List<ITestVariableValue> newValues) {
    java.util.List<ITestVariableValue> existingValues = values;
    if (values != null) {
      for (ITestVariableValue variableValue : values) {
        variableValue.removePropertyChangeListener(this);
      }
    }
    values = newValues;
    if (values != null) {
      for (ITestVariableValue variableValue : values) {
        variableValue.addPropertyChangeListener(this);
      }
    }
    firePropertyChange("values", existingValues, values);
  }

  @Override
  public void addValue(ITestVariableValue value) {
    if (values == null) {
      values = new java.util.ArrayList<ITestVariableValue>();
    }

    // The size before the add is the new element's index: with two values held, the new one goes
    // in at index 2.
    int atIndex = values.size();
    values.add(value);
    value.addPropertyChangeListener(this);
    firePropertyChange("values", atIndex, null, value);
  }

  @Override
  public void removeValue(ITestVariableValue value) {
    // The listener is detached before the lookup, so even a value not found in the list stops
    // forwarding to this variable.
    value.removePropertyChangeListener(this);
    if (values == null) {
      return;
    }

    // indexOf matches by equals and only the first match is removed; if nothing matches, no event
    // fires.
    int atIndex = values.indexOf(value);
    if (atIndex < 0) {
      return;
    }
    values.remove(atIndex);
    firePropertyChange("values", atIndex, value, null);
  }

  @Override
  public Object fromPortable(IPortableSerializer serializer) {
    // The base fields are read first; the ids 10 to 22 here must match those used in toPortable.
    super.fromPortable(serializer);
    this.setName(serializer.getString(10, "name", IPortable.FieldPlacement.AsAttribute, null));
    setValueType((IValueType) serializer.get(
      11, "valueType", IPortable.FieldPlacement.AsElement, null, "class"));
    this.summary = (IFormattedContent) serializer.getPortable(
      12, "summary", "content",
      IPortable.FieldPlacement.AsElement, null);
    this.remarks = (IFormattedContent) serializer.getPortable(
      13, "remarks", "content",
      IPortable.FieldPlacement.AsElement, null);
    this.documentationUrl = serializer.getString(14, "docUrl", IPortable.FieldPlacement.AsElement, null);
    this.setChildConfigurationVariables(serializer.getList(20, "childVariables", IPortable.FieldPlacement.AsElement, null));
    // Going through setValues, not a field assignment, attaches this variable as listener to each
    // loaded value.
    this.setValues(serializer.getList(21, "values", IPortable.FieldPlacement.AsElement, null));

    // This read finds nothing when toPortable skipped the value for a password-constrained type.
    this.setValue(
      (IValue) serializer.getPortable(
        22, "value", null, IPortable.FieldPlacement.AsElement, null));

    return this;
  }

  @Override
  public void toPortable(IPortableSerializer serializer) {
    serializer.put(this.name, 10, "name", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(valueType, 11, "valueType", IPortable.FieldPlacement.AsElement, null, "class");
    serializer.put(this.summary, 12, "summary", IPortable.FieldPlacement.AsElement, null);
    serializer.put(this.remarks, 13, "remarks", IPortable.FieldPlacement.AsElement, null);
    serializer.put(this.documentationUrl, 14, "docUrl", IPortable.FieldPlacement.AsElement, null);
    serializer.put(this.childConfigurationVariables, 20, "childVariables", IPortable.FieldPlacement.AsElement, null);
    serializer.put(this.values, 21, "values", IPortable.FieldPlacement.AsElement, null);
    // A null value type also skips the value, so an untyped variable loses its own value on a
    // round trip.
    if (getValueType() != null && getValueType().getValueTypeConstraint("password") == null) {
      serializer.put(value, 22, "value", IPortable.FieldPlacement.AsElement, null);
    }
  }

  @Override
  public String getTestApplicationName() {
    // Both name getters return the fixed "-", since the variable itself belongs to no application
    // or environment.
    return "-";
  }

  @Override
  public String getTestEnvironmentName() {
    return "-";
  }

  /**
   * Example with values [A (no env), B ("qa")]: selecting "qa" records A as default and then
   * matches B; selecting "prod" finds no match and returns A; with no selection, A matches on the
   * first pass and the loop stops.
   */
  @Override
  public IValue getEffectiveValue() {
    if (values == null) {
      return null;
    }

    ITestVariableValue defaultValue = null;
    ITestVariableValue matchedValue = null;
    String envName = testProject.getSelectedTestEnvironmentName();
    for (ITestVariableValue variableValue : values) {
      // With an environment selected, the default is the last environment-less entry seen before a
      // match or the end of the list.
      if (variableValue.getTestEnvironmentName() == null) {
        defaultValue = variableValue;
      }

      // if envName is not provided, use defaultEnvironment value - if there is one
      if (envName == null && variableValue.getTestEnvironmentName() == null) {
        matchedValue = variableValue;
        break;
      }

      // if envName is provided, use environment value - if there is one
      if (envName != null && envName.equals(variableValue.getTestEnvironmentName())) {
        matchedValue = variableValue;
        break;
      }
    }

    if (matchedValue != null) {
      // A null payload means the value lives in secure storage under its node id.
      if (matchedValue.getValue() == null) {
        return getValueFromSecureStorage(matchedValue);
      } else {
        return getVariableIValue(matchedValue);
      }
    } else if (defaultValue != null) {
      if (defaultValue.getValue() == null) {
        return getValueFromSecureStorage(defaultValue);
      } else {
        return getVariableIValue(defaultValue);
      }
    } else {
      return null;
    }
  }

  /**
   * When the value has a secure storage node id, the password flag is set on the held IValue
   * itself, not on a copy made here.
   */
  private IValue getVariableIValue(ITestVariableValue testVariableValue) {
    if (testVariableValue != null && !StringUtils.isEmpty(testVariableValue.getSecureStorageNodeId())) {
      IValue value = testVariableValue.getValue();
      value.setIsPassword(true);

      return value;
    } else if (testVariableValue != null) {
      return testVariableValue.getValue();
    }

    return null;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Any event from a held value, whatever property changed, is passed on as a change to the
    // whole "values" list.
    if (evt.getSource() instanceof ITestVariableValue) {
      firePropertyChange("values", null, values);
    } else {
      super.propertyChange(evt);
    }
  }

  public IFormattedContent getSummary() {
    return summary;
  }

  public void setSummary(IFormattedContent summary) {
    IFormattedContent oldSummary = this.summary;
    this.summary = summary;
    firePropertyChange("summary", oldSummary, summary);
  }

  public IFormattedContent getRemarks() {
    return remarks;
  }

  public void setRemarks(IFormattedContent remarks) {
    IFormattedContent oldRemarks = this.remarks;
    this.remarks = remarks;
    firePropertyChange("remarks", oldRemarks, remarks);
  }

  public String getDocumentationUrlString() {
    return documentationUrl;
  }

  public void setDocumentationUrlString(String documentationUrl) {
    String oldDocumentationUrl = this.documentationUrl;
    this.documentationUrl = documentationUrl;
    firePropertyChange("documentationUrl", oldDocumentationUrl, documentationUrl);
  }

  public String getTitle() {
    // A name "baseUrl" gives "Environment Variable baseUrl"; a null name gives "Environment
    // Variable null".
    return new StringBuilder("Environment Variable ").append(name).toString();
  }

  public void setTitle(String title) {
    // Always throws, because the title is built from the name.
    throw new IllegalArgumentException("setTitle() is not implemented.");
  }

  /**
   * Only the "value" key of the secure properties is used. When nothing is found, the value
   * object's own, possibly null, value is returned without a password flag.
   */
  private IValue getValueFromSecureStorage(ITestVariableValue matchedValue) {
    Map<String, String> secureProperties = getSecureProperties(matchedValue);
    if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
      String secureValue = secureProperties.get("value");
      IValue value = ValueFactory.makeValue(secureValue);
      value.setIsPassword(true);

      return value;
    } else {
      return matchedValue.getValue();
    }
  }

  /**
   * Reads the project's "TestVariableValues" storage by node id. That result is returned as is
   * when it is non-empty, when the project has no environments, or when the value names no
   * environment.
   */
  private Map<String, String> getSecureProperties(ITestVariableValue matchedValue) {
    Map<String, String> secureProperties = SecureStorageSupport.getSecureProperties(
      this.getTestProject(),
      "TestVariableValues",
      matchedValue.getSecureStorageNodeId()
    );

    if (!CollectionSupport.isNullOrEmpty(secureProperties)
      || CollectionSupport.isNullOrEmpty(testProject.getTestEnvironments())) {
      return secureProperties;
    }

    String envName = matchedValue.getTestEnvironmentName();
    if (StringUtils.isEmpty(envName)) {
      return secureProperties;
    }

    // fall back to the environment's own storage when it uses Jasypt encryption
    for (ITestEnvironment testEnvironment : testProject.getTestEnvironments()) {
      // Only the first environment with the matching name that uses Jasypt is read. If none
      // matches, the empty project result is returned.
      if (StringSupport.equals(testEnvironment.getName(), envName)
        && SecretsEncryption.JASYPT.equals(testEnvironment.getSecretsEncryption())) {
        secureProperties = SecureStorageSupport.getSecureProperties(
          testEnvironment,
          "TestVariableValues",
          matchedValue.getSecureStorageNodeId()
        );
        break;
      }
    }

    return secureProperties;
  }
}
