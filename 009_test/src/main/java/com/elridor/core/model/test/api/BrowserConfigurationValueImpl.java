/*
 * Holds one browser configuration value for a given test environment and test application. It
 * fires a property-change event when a setter changes a field, and it reads and writes itself
 * through the portable serializer.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.serialization.api.IPortableSerializer;

public class BrowserConfigurationValueImpl extends PropertyChangeBase implements IBrowserConfigurationValue {
	private String testEnvironmentName;
	private String testApplicationName;
	private IValue value;

	@Override
	public String getTestEnvironmentName() {
		return testEnvironmentName;
	}
	@Override
	public void setTestEnvironmentName(String name) {
		String oldName = testEnvironmentName;
		testEnvironmentName = name;
		firePropertyChange("testEnvironmentName", oldName, name);
	}
	
	@Override
	public String getTestApplicationName() {
		return testApplicationName;
	}
	@Override
	public void setTestApplicationName(String name) {
		String oldName = testApplicationName;
		testApplicationName = name;
		firePropertyChange("testApplicationName", oldName, name);
	}

	/**
	 * Has no identity: getId always returns null, and setId ignores its argument.
	 */
	@Override
	public IIdentifier getId() {
		return null;
	}
	@Override
	public void setId(IIdentifier id) {
	}
	
	@Override
	public IValue getValue() {
		return value;
	}
	public void setValue(IValue value) {
		IValue oldValue = this.value;
		this.value = value;
		firePropertyChange("value", oldValue, value);
	}

	/**
	 * The two names are assigned directly, so only the value fires a property-change event while
	 * reading. Field numbers 1 to 3, the names and the placements must match toPortable.
	 */
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		testEnvironmentName = serializer.getString(1, "envName", FieldPlacement.AsAttribute, null);
		testApplicationName = serializer.getString(2, "appName", FieldPlacement.AsAttribute, null);
		setValue((IValue) serializer.get(3, "value", FieldPlacement.AsElement, null, "class"));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		// Names are written as attributes and the value as an element, with the same numbers that
		// fromPortable reads back.
		serializer.put(testEnvironmentName, 1, "envName", FieldPlacement.AsAttribute, null);
		serializer.put(testApplicationName, 2, "appName", FieldPlacement.AsAttribute, null);
		serializer.put(value, 3, "value", FieldPlacement.AsElement, null, "class");
	}
}
