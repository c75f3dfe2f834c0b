/*
 * Holds one value of a test variable, scoped by environment and application names, and fires a
 * property change from each setter so the owning variable can forward it. It is serialized with
 * ids 1 to 5. When a secure storage node id is set, the value is left out, so after a load such an
 * entry has a null value and the owner must resolve it from secure storage.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestVariableValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestVariableValueImpl extends PropertyChangeBase implements ITestVariableValue {
  private String testEnvironmentName;
  private String testApplicationName;
  private String secureStorageNodeId;
  private IValue value;
  private IValueType valueType;


  @Override
  public String getTestEnvironmentName() {
    return testEnvironmentName;
  }

  @Override
  public void setTestEnvironmentName(String name) {
    // The local copy shadows the field and keeps the old name for the change event.
    String testEnvironmentName = this.testEnvironmentName;
    this.testEnvironmentName = name;
    this.firePropertyChange("testEnvironmentName", testEnvironmentName, name);
  }

  @Override
  public String getTestApplicationName() {
    return testApplicationName;
  }

  @Override
  public void setTestApplicationName(String name) {
    String testApplicationName = this.testApplicationName;
    this.testApplicationName = name;
    this.firePropertyChange("testApplicationName", testApplicationName, name);
  }

  @Override
  public IValue getValue() {
    return this.value;
  }

  public void setValue(IValue value) {
    IValue oldValue = this.value;
    this.value = value;
    this.firePropertyChange("value", oldValue, value);
  }

  public Object fromPortable(IPortableSerializer serializer) {
    // The three string fields are set directly and fire no events, while the value type and value
    // go through their setters and do fire.
    this.testEnvironmentName = serializer.getString(1, "envName", IPortable.FieldPlacement.AsAttribute, null);
    this.testApplicationName = serializer.getString(2, "appName", IPortable.FieldPlacement.AsAttribute, null);
    this.secureStorageNodeId = serializer.getString(3, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
    setValueType((IValueType) serializer.get(
      4, "valueType", IPortable.FieldPlacement.AsElement, null, "class"));
    this.setValue((IValue) serializer.get(5, "value", IPortable.FieldPlacement.AsElement, null, "class"));
    return this;
  }

  public void toPortable(IPortableSerializer serializer) {
    serializer.put(this.testEnvironmentName, 1, "envName", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(this.testApplicationName, 2, "appName", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(this.secureStorageNodeId, 3, "secureStorageNodeId", IPortable.FieldPlacement.AsAttribute, null);
    serializer.put(valueType, 4, "valueType", IPortable.FieldPlacement.AsElement, null, "class");
    // values kept in secure storage are not written out
    if (this.secureStorageNodeId == null) {
      serializer.put(this.value, 5, "value", IPortable.FieldPlacement.AsElement, null, "class");
    }
  }

  @Override
  public IIdentifier getId() {
    // No identity is kept: getId always returns null and setId ignores its argument.
    return null;
  }

  @Override
  public void setId(IIdentifier id) {

  }

  @Override
  public String getSecureStorageNodeId() {
    return secureStorageNodeId;
  }

  @Override
  public void setSecureStorageNodeId(String nodeId) {
    String secureStorageNodeId = this.secureStorageNodeId;
    this.secureStorageNodeId = nodeId;
    this.firePropertyChange("secureStorageNodeId", secureStorageNodeId, nodeId);
  }

  @Override
  public IValueType getValueType() {
    return valueType;
  }

  @Override
  public void setValueType(IValueType valueType) {
    IValueType oldValueType = this.valueType;
    this.valueType = valueType;
    // The event name "valueTypeName" matches the one the owning variable uses for its own value
    // type.
    firePropertyChange("valueTypeName", oldValueType, valueType);
  }
}
