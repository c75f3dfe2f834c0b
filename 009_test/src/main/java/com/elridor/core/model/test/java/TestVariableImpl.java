/*
 * Models a test variable whose value can differ for each test environment. It keeps a list of
 * per-environment values along with a name, a value type and documentation fields.
 * getEffectiveValue picks the value for the project's selected environment, and falls back to a
 * value with no environment name. The variable listens to each value in its list: a change in a
 * value is fired again as a change of "values", and other events go to the base class. Loading
 * goes through the setters, so listeners are attached to the loaded values.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.base.api.IFormattedContent;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.test.api.ITestVariable;
import com.elridor.core.model.test.api.ITestVariableValue;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class TestVariableImpl extends ConfigurationVariableBase implements ITestVariable, PropertyChangeListener {

	public static final String PORTABLE_TAG = "testVariable";

	private String name;
	private IFormattedContent summary;
	private IFormattedContent remarks;
	private String documentationUrl;
	private IValueType valueType;
	private List<ITestVariableValue> values;
	

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariable#getName() */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariable#setName(java.lang.String) */
	@Override
	public void setName(String value) {
		String oldValue = this.name;
		this.name = value;
		this.firePropertyChange("name", oldValue, value);
	}

	
	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariable#getValueType() */
	@Override
	public IValueType getValueType() {
		return this.valueType;
	}

	@Override
	public void setValueType(IValueType valueType) {
		IValueType oldValue = this.valueType;
		this.valueType = valueType;
		// The event is named "valueTypeName" rather than "valueType", so listeners must watch that
		// name.
		this.firePropertyChange("valueTypeName", oldValue, valueType);
	}

	/* (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariable#getValues() */
	@Override
	public List<ITestVariableValue> getValues() {
		return this.values;
	}

	/**
	 * Listeners move from the old values to the new ones, and the event carries both lists.
	 * Passing the same list detaches its values and then attaches them again.
	 */
	@Override
	public void setValues(List<ITestVariableValue> values) {
		List<ITestVariableValue> oldValues = this.values;
		if (this.values != null) {
			for (ITestVariableValue variableValue : this.values) {
				variableValue.removePropertyChangeListener(this);
			}
		}
		this.values = values;
		if (this.values != null) {
			for (ITestVariableValue variableValue : this.values) {
				variableValue.addPropertyChangeListener(this);
			}
		}
		this.firePropertyChange("values", oldValues, this.values);
	}

	@Override
	public void addValue(ITestVariableValue value) {
		if (this.values == null) {
			this.values = new ArrayList<ITestVariableValue>();
		}
		
		int atIndex = this.values.size();
		this.values.add(value);
		value.addPropertyChangeListener(this);
		this.firePropertyChange("values", atIndex, null, value);
	}

	@Override
	public void removeValue(ITestVariableValue value) {
		// The listener is removed first, even when the value is not in the list. A change event is
		// fired only when the value was found and removed.
		value.removePropertyChangeListener(this);
		if (this.values == null) {
			return;
		}
		
		int atIndex = this.values.indexOf(value);
		if (atIndex < 0) {
			return;
		}
		
		this.values.remove(atIndex);
		this.firePropertyChange("values", atIndex, value, null);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		
		super.fromPortable(serializer);
		
		this.setName(serializer.getString(10, "name", IPortable.FieldPlacement.AsAttribute, null));
		this.setValueType((IValueType)serializer.get(11, "valueType", IPortable.FieldPlacement.AsElement, null, "class"));
		this.summary = (IFormattedContent)serializer.getPortable(12, "summary", "content", IPortable.FieldPlacement.AsElement, null);
		this.remarks = (IFormattedContent)serializer.getPortable(13, "remarks", "content", IPortable.FieldPlacement.AsElement, null);
		this.documentationUrl = serializer.getString(14, "docUrl", IPortable.FieldPlacement.AsElement, null);
		// Child variables and values are passed through their setters rather than assigned, so the
		// listeners are attached.
		this.setChildConfigurationVariables((List)serializer.getList(20, "childVariables", IPortable.FieldPlacement.AsElement, null));
		this.setValues((List)serializer.getList(21, "values", IPortable.FieldPlacement.AsElement, null));

		// The single value is read with getPortable and a null third argument, unlike the typed
		// get calls used for valueType.
		this.setValue((IValue) serializer.getPortable(30, "value", null, IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(this.name, 10, "name", IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(this.valueType, 11, "valueType", IPortable.FieldPlacement.AsElement, null, "class");
		serializer.put(this.summary, 12, "summary", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.remarks, 13, "remarks", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.documentationUrl, 14, "docUrl", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.childConfigurationVariables, 20, "childVariables", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.values, 21, "values", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.value, 30, "value", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public String getTestApplicationName() {
		// Both names are the constant "-".
		return "-";
	}

	@Override
	public String getTestEnvironmentName() {
		return "-";
	}

	/*
	 * (non-Javadoc)
	 * @see com.elridor.core.model.test.api.ITestVariable#getEffectiveValue()
	 */
	@Override
	public IValue getEffectiveValue() {
		
		// Needs testProject to be set whenever values is non-null, because the selected
		// environment name is read from it. For example, with values A (no environment) and B
		// ("QA"): selecting "QA" returns B, selecting "Prod" finishes the loop and returns A as
		// the default, and a null selection returns A at once. When no value matches and none has
		// a null environment name, the result is null.
		if (this.values == null) {
			return null;
		}
		
		String envName = this.testProject.getSelectedTestEnvironmentName();
		
		ITestVariableValue defaultValue = null;
		ITestVariableValue matchedValue = null;
		for (ITestVariableValue variableValue : this.values) {
			if (variableValue.getTestEnvironmentName() == null){
				defaultValue = variableValue;
			}
			if (envName == null &&  variableValue.getTestEnvironmentName() == null) {
					// This value is a default value, and 'Default' is the current environment - match
					matchedValue = variableValue;
					break;
			}			
			if (envName != null && envName.equals(variableValue.getTestEnvironmentName())) {
				// This value matches the current environment - match
				matchedValue = variableValue;
				break;
			}
		}
		
		if (matchedValue != null) {
			return matchedValue.getValue();
		} else if (defaultValue != null) {
			return defaultValue.getValue();
		} else {
			return null;
		}
	}

	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof ITestVariableValue) {
			// A change in any value is reported as a change of the whole values list.
			this.firePropertyChange("values", null, this.values);
		} else {
			super.propertyChange(evt);
		}
	}

	public IFormattedContent getSummary() {
		return summary;
	}

	public void setSummary(IFormattedContent summary) {
		IFormattedContent oldValue = this.summary;
		this.summary = summary;
		this.firePropertyChange("summary", oldValue, summary);
	}

	public IFormattedContent getRemarks() {
		return remarks;
	}

	public void setRemarks(IFormattedContent remarks) {
		IFormattedContent oldValue = this.remarks;
		this.remarks = remarks;
		this.firePropertyChange("remarks", oldValue, remarks);
	}

	public String getDocumentationUrlString() {
		return documentationUrl;
	}

	public void setDocumentationUrlString(String value) {
		String oldValue = this.documentationUrl;
		this.documentationUrl = value;
		this.firePropertyChange("documentationUrl", oldValue, value);
	}

	public String getTitle() {
		// The title is built from the name, so a null name gives "Environment Variable null".
		return "Environment Variable " + this.name;
	}

	public void setTitle(String value) {
		// Always throws IllegalArgumentException, so the title can only change through the name.
		throw new IllegalArgumentException("setTitle() is not implemented.");
	}

}
