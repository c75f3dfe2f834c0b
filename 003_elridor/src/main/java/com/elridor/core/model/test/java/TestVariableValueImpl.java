/*
 * Holds one value of a test variable, tied to an optional environment name and application name,
 * and fires a property change on each setter call. When a secure-storage node id is set, the value
 * itself is left out of the portable form. On reading such data back, the value stays null, and
 * TestVariableImpl takes a null value as the signal to read from secure storage.
 */
package com.elridor.core.model.test.java;

import static com.elridor.core.serialization.api.IPortable.FieldPlacement.AsAttribute;
import static com.elridor.core.serialization.api.IPortable.FieldPlacement.AsElement;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestVariableValue;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestVariableValueImpl extends PropertyChangeBase implements ITestVariableValue {
	private String testEnvironmentName;
	private String testApplicationName;
	/**
	 * A non-null id means the value is kept in secure storage instead of being serialized.
	 */
	private String secureStorageNodeId;
	private IValue value;
	private IValueType valueType;

	/* Implementation of ITestVariableValue */
	
	@Override
	public String getTestEnvironmentName() {
		return testEnvironmentName;
	}
	@Override
	public void setTestEnvironmentName(String name) {
		String oldEnvName = this.testEnvironmentName;
		this.testEnvironmentName = name;
		firePropertyChange("testEnvironmentName", oldEnvName, name);
	}

	@Override
	public String getTestApplicationName() {
		return testApplicationName;
	}
	@Override
	public void setTestApplicationName(String name) {
		String oldAppName = this.testApplicationName;
		this.testApplicationName = name;
		firePropertyChange("testApplicationName", oldAppName, name);
	}

	@Override
	public IValue getValue() {
		return value;
	}
	@Override
	public void setValue(IValue value) {
		IValue oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// The three attributes are assigned directly without events, while the value type and
		// value go through setters and do fire events.
		testEnvironmentName = (String)serializer.getString(1, "envName", AsAttribute, null);
		testApplicationName = (String)serializer.getString(2, "appName", AsAttribute, null);
		secureStorageNodeId = (String)serializer.getString(3, "secureStorageNodeId", AsAttribute, null);
		this.setValueType((IValueType)serializer.get(4, "valueType", AsElement, null, "class"));
		setValue((IValue)serializer.get(5, "value", AsElement, null, "class"));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(testEnvironmentName, 1, "envName", AsAttribute, null);
		serializer.put(testApplicationName, 2, "appName", AsAttribute, null);
		serializer.put(secureStorageNodeId, 3, "secureStorageNodeId", AsAttribute, null);
		serializer.put(valueType, 4, "valueType", AsElement, null, "class");
		// Any non-null id suppresses the value, even an empty string, whereas TestVariableImpl
		// treats an empty id as no secure storage.
		if (secureStorageNodeId == null) {
			serializer.put(value, 5, "value", AsElement, null, "class");
		}
	}

	@Override
	public IIdentifier getId() {
		// Values have no identity: getId always returns null, and setId ignores its argument.
		return null;
	}

	@Override
	public void setId(IIdentifier id) { }

	@Override
	public String getSecureStorageNodeId() {
		return secureStorageNodeId;
	}

	@Override
	public void setSecureStorageNodeId(String nodeId) {
		String oldSecureStorageNode = this.secureStorageNodeId;
		this.secureStorageNodeId = nodeId;
		firePropertyChange("secureStorageNodeId", oldSecureStorageNode, nodeId);
	}

	@Override
	public IValueType getValueType() {
		return valueType;
	}

	@Override
	public void setValueType(IValueType valueType) {
		IValueType oldValueType = this.valueType;
		this.valueType = valueType;
		// The event name is "valueTypeName", the same name TestVariableImpl uses for its value
		// type.
		firePropertyChange("valueTypeName", oldValueType, valueType);
	}
}
