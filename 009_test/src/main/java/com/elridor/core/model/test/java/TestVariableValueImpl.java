/*
 * Holds one value of a test variable, tagged with the environment name and the application name it
 * applies to. A null environment name marks it as the default value that
 * TestVariableImpl.getEffectiveValue falls back to. Setters fire property changes, which the
 * owning variable receives as its listener. Serialization stores the two names as attributes 1 and
 * 2 and the value as element 3.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestVariableValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestVariableValueImpl extends PropertyChangeBase implements ITestVariableValue {

	private String testEnvironmentName;
	private String testApplicationName;
	private IValue value;
	
	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariableValue#getTestEnvironmentName() */
	@Override
	public String getTestEnvironmentName() {
		return this.testEnvironmentName;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariableValue#setTestEnvironmentName(java.lang.String) */
	@Override
	public void setTestEnvironmentName(String value) {
		String oldValue = this.testEnvironmentName;
		this.testEnvironmentName = value;
		this.firePropertyChange("testEnvironmentName", oldValue, value);
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariableValue#getTestApplicationName() */
	@Override
	public String getTestApplicationName() {
		return this.testApplicationName;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariableValue#setTestApplicationName(java.lang.String) */
	@Override
	public void setTestApplicationName(String value) {
		String oldValue = this.testApplicationName;
		this.testApplicationName = value;
		this.firePropertyChange("testApplicationName", oldValue, value);
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariableValue#getValue() */
	@Override
	public IValue getValue() {
		return this.value;
	}

	/**
	 * Fires a "value" event, which the owning TestVariableImpl fires again as a change of its
	 * values list.
	 */
	public void setValue(IValue value) {
		IValue oldValue = this.value;
		this.value = value;
		this.firePropertyChange("value", oldValue, value);
	}

	public Object fromPortable(IPortableSerializer serializer) {
		
		// The two names are assigned directly and fire no events. Only the value goes through its
		// setter and fires a "value" event.
		this.testEnvironmentName = serializer.getString(1, "envName", IPortable.FieldPlacement.AsAttribute, null);
		this.testApplicationName = serializer.getString(2, "appName", IPortable.FieldPlacement.AsAttribute, null);
		this.setValue((IValue)serializer.get(3, "value", IPortable.FieldPlacement.AsElement, null , "class"));
		
		return this;
	}

	public void toPortable(IPortableSerializer serializer) {
		
		serializer.put(this.testEnvironmentName, 1, "envName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.testApplicationName, 2, "appName", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.value, 3, "value", IPortable.FieldPlacement.AsElement, null , "class");
	}

	
	/**
	 * No id is stored: getId always returns null, and setId ignores its argument.
	 */
	@Override
	public IIdentifier getId() {
		// Not used
		return null;
	}

	
	@Override
	public void setId(IIdentifier id) {
		// Not used
	}
	
	
}
