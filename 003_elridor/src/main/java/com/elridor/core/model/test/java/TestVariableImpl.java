/*
 * Models a named test variable that holds a list of per-environment values and picks the one to
 * use for the selected test environment. It forwards change events from its values, and it reads
 * and writes itself as numbered portable fields. getEffectiveValue finds the entry for the
 * selected environment, or else a default entry with no environment. If that entry has no stored
 * value, getValueFromSecureStorage reads the value from secure storage through getSecureProperties
 * and marks it as a password. getSecureProperties looks in the project's secure storage first,
 * then in a matching JASYPT-encrypted environment.
 */
package com.elridor.core.model.test.java;

import static com.elridor.core.serialization.api.IPortable.FieldPlacement.AsAttribute;
import static com.elridor.core.serialization.api.IPortable.FieldPlacement.AsElement;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TestVariableImpl extends ConfigurationVariableBase
		implements ITestVariable, PropertyChangeListener {
	public static final String PORTABLE_TAG = "testVariable";
	
	private String name;
	private String documentationUrl;
	private IFormattedContent summary;
	private IFormattedContent remarks;
	private IValueType			valueType;
	/**
	 * This object is registered as a listener on each element while it is in the list; setValues,
	 * addValue and removeValue attach and detach it so that value edits reach propertyChange.
	 */
	private List<ITestVariableValue> values;


	/* Implementation of ITestVariable */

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
		// The event is named "valueTypeName", not "valueType", so listeners must subscribe under
		// that name.
		firePropertyChange("valueTypeName", oldValueType, valueType);
	}

	@Override
	public List<ITestVariableValue> getValues() {
		return values;
	}
	@Override
	public void setValues(List<ITestVariableValue> newValues) {
		// The old list is kept only so it can be reported as the event's old value; its elements
		// are detached first so replaced values stop forwarding events.
		List<ITestVariableValue> existingValues = this.values;
		if (this.values != null) {
			for (ITestVariableValue variableValue : this.values) {
				variableValue.removePropertyChangeListener(this);
			}
		}
		this.values = newValues;
		if (this.values != null) {
			for (ITestVariableValue variableValue : this.values) {
				variableValue.addPropertyChangeListener(this);
			}
		}
		firePropertyChange("values", existingValues, this.values);
	}
	@Override
	public void addValue(ITestVariableValue value) {
		// The list is created on first add, so a null list means no value was ever set or added.
		if (values == null) {
			values = new ArrayList<ITestVariableValue>();
		}
		int atIndex = values.size();
		values.add(value);
		value.addPropertyChangeListener(this);
		// The indexed event carries the position before insertion; with two existing values the
		// new one is reported at index 2.
		firePropertyChange("values", atIndex, null, value);
	}
	@Override
	public void removeValue(ITestVariableValue value) {
		// The listener is detached before the membership checks, so it is removed even when the
		// value is not in the list.
		value.removePropertyChangeListener(this);
		if (values == null) {
			return;
		}
		// indexOf matches by equals, and only the first matching entry is removed.
		int atIndex = values.indexOf(value);
		if (atIndex < 0) {
			return;
		}
		values.remove(atIndex);
		firePropertyChange("values", atIndex, value, null);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		// The superclass reads its own fields first. Name, value type and values go through
		// setters so events fire and listeners are attached, while summary, remarks and docUrl are
		// assigned without events.
		super.fromPortable(serializer);
		setName((String)serializer.getString(10, "name", AsAttribute, null));
		this.setValueType((IValueType)serializer.get(11, "valueType", AsElement, null, "class"));
        this.summary = (IFormattedContent)serializer.getPortable(12, "summary", "content", AsElement, null);
        this.remarks = (IFormattedContent)serializer.getPortable(13, (String)"remarks", (String)"content", (IPortable.FieldPlacement)AsElement, null);
        this.documentationUrl = (String)serializer.getString(14, (String)"docUrl", (IPortable.FieldPlacement)AsElement, null);
		setChildConfigurationVariables((List) serializer.getList(20, "childVariables", AsElement, null));
		setValues((List) serializer.getList(21, "values", AsElement, null));
		setValue((IValue)serializer.getPortable(22, "value", null, AsElement, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(name, 10, "name", AsAttribute, null);
		serializer.put(valueType, 11, "valueType", AsElement, null, "class");
		serializer.put(summary, 12, "summary", AsElement, null);
		serializer.put(remarks, 13, "remarks", AsElement, null);
		serializer.put(documentationUrl, 14, (String)"docUrl", (IPortable.FieldPlacement)AsElement, null);
		serializer.put(childConfigurationVariables, 20, "childVariables", AsElement, null);
		serializer.put(values, 21, "values", AsElement, null);
		// The value is written only when a value type exists and has no "password" constraint, so
		// with a null value type the value is not written either.
		if (getValueType() != null && getValueType().getValueTypeConstraint("password") == null) {
		serializer.put(value, 22, "value", AsElement, null);
		}
	}

	@Override
	public String getTestApplicationName() {
		return "-";
	}
	@Override
	public String getTestEnvironmentName() {
		return "-";
	}


	@Override
	public IValue getEffectiveValue() {
		if (values == null) {
			return null;
		}
		// A null environment name selects the first entry with no environment.
		String envName = testProject.getSelectedTestEnvironmentName();
		ITestVariableValue defaultValue = null;
		ITestVariableValue matchedValue = null;
		// The first entry matching the environment wins. Entries with a null environment are
		// remembered as the default, and the last one seen is kept. For example, with entries
		// [A(null), B("prod")] and "qa" selected, nothing matches and A is used.
		for (ITestVariableValue variableValue : values) {
			if (variableValue.getTestEnvironmentName() == null) {
				defaultValue = variableValue;
			}
			if (envName == null && variableValue.getTestEnvironmentName() == null) {
				matchedValue = variableValue;
				break;
			}
			if (envName != null && envName.equals(variableValue.getTestEnvironmentName())) {
				matchedValue = variableValue;
				break;
			}
		}
		if (matchedValue != null) {
			// A null stored value means the secret lives in secure storage.
			if (matchedValue.getValue() == null ) {
				return getValueFromSecureStorage(matchedValue);
			} else {
				return getVariableIValue(matchedValue);
			}
		}
		if (defaultValue != null) {
			if (defaultValue.getValue() == null ) {
				return getValueFromSecureStorage(defaultValue);
			} else {
				return getVariableIValue(defaultValue);
			}
		}
		return null;
	}

	private IValue getVariableIValue(ITestVariableValue testVariableValue) {
		// An entry with a secure-storage node id that still has a stored value gets that value
		// object flagged as a password in place.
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
		// An edit to any value is re-fired as a "values" change with a null old value, so
		// listeners on the variable see it; other sources go to the superclass handling.
		if (evt.getSource() instanceof ITestVariableValue) {
			firePropertyChange("values", null, values);
		} else {
			super.propertyChange(evt);
		}
	}
	@Override
	public IFormattedContent getSummary() { return summary; }
	@Override
	public void setSummary(IFormattedContent summary) {
		IFormattedContent oldSummary = this.summary;
		this.summary = summary;
		this.firePropertyChange("summary", oldSummary, summary);
	}

	@Override
	public IFormattedContent getRemarks() { return remarks; }
	@Override
	public void setRemarks(IFormattedContent remarks) {
		IFormattedContent oldRemarks = this.remarks;
		this.remarks = remarks;
		this.firePropertyChange("remarks", oldRemarks, remarks);
	}

	@Override
	public String getDocumentationUrlString() { return this.documentationUrl; }
	@Override
	public void setDocumentationUrlString(String documentationUrl) {
		String oldDocumentationUrl = this.documentationUrl;
		this.documentationUrl = documentationUrl;
		this.firePropertyChange("documentationUrl", oldDocumentationUrl, documentationUrl);
	}

	@Override
	public String getTitle() {
		// A null name yields "Environment Variable null".
		return new StringBuilder("Environment Variable ").append(name).toString();
	}

	@Override
	public void setTitle(String title) {
		// Titles are derived from the name, so every call throws.
		throw new IllegalArgumentException("setTitle() is not implemented.");
	}

	private IValue getValueFromSecureStorage(ITestVariableValue matchedValue) {
		Map<String, String> secureProperties = getSecureProperties(matchedValue);
		// The secret is read from the "value" key and wrapped as a new value marked as a password.
		// If no properties are found, the entry's own stored value is returned, which may be null.
		if (!CollectionSupport.isNullOrEmpty(secureProperties)) {
			String secureValue = secureProperties.get("value");
			IValue value = ValueFactory.makeValue(secureValue);
			value.setIsPassword(true);
			return value;
		} else {
			return matchedValue.getValue();
		}
	}

	private Map<String, String> getSecureProperties(ITestVariableValue matchedValue) {
		// The first lookup uses the project's "TestVariableValues" storage, keyed by the entry's
		// node id.
		Map<String, String> secureProperties = SecureStorageSupport.getSecureProperties(getTestProject(), "TestVariableValues", matchedValue.getSecureStorageNodeId());
		// The fallback runs only when the project lookup found nothing and the project has
		// environments. An entry without an environment name gets no fallback.
		if (CollectionSupport.isNullOrEmpty(secureProperties) && !CollectionSupport.isNullOrEmpty(testProject.getTestEnvironments())) {
			String envName = matchedValue.getTestEnvironmentName();
			// Fall back to the secure storage of the matching JASYPT-encrypted environment
			if (!StringUtils.isEmpty(envName)) {
				for (ITestEnvironment testEnvironment : testProject.getTestEnvironments()) {
					if (StringSupport.equals(testEnvironment.getName(), envName) &&
							SecretsEncryption.JASYPT.equals(testEnvironment.getSecretsEncryption())) {
						secureProperties = SecureStorageSupport.getSecureProperties(testEnvironment, "TestVariableValues", matchedValue.getSecureStorageNodeId());
						break;
					}
				}
			}
		}
		return secureProperties;
	}
}
