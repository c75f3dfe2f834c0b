/*
 * Models a named, typed plan feature that may point to a connection by identifier and carry a
 * named-value settings list, and reports setter changes to property change listeners. The settings
 * list is observed: setSettings moves this object's listener from the old list to the new one, and
 * propertyChange turns any change inside the current list into a "settings" event of this feature.
 * fromPortable restores the fields from the serializer and installs settings through setSettings,
 * so the listener is attached after loading.
 */
package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TestPlanFeatureImpl extends PropertyChangeBase implements ITestPlanFeature, PropertyChangeListener{

	private String planFeatureName;
	private TestPlanFeatureType planFeatureType;
	private IIdentifier connectionId;
	private INamedValueListValue settings;
	private boolean planFeatureEnabled;

	/**
	 * Leaves the feature disabled and its name and type null until fromPortable or the setters
	 * fill them in.
	 */
	public TestPlanFeatureImpl(){
	}

	public TestPlanFeatureImpl(String planFeatureName, TestPlanFeatureType testPlanFeatureType){
		this.planFeatureName = planFeatureName;
		this.planFeatureType = testPlanFeatureType;
		// Default is assume enabled
		this.planFeatureEnabled = true;
	}

	@Override
	public String getName() {
		return this.planFeatureName;
	}

	@Override
	public TestPlanFeatureType getPlanFeatureType(){
		return this.planFeatureType;
	}

	@Override
	public IIdentifier getConnectionId(){
		return this.connectionId;
	}

	@Override
	public INamedValueListValue getSettings(){
		return this.settings;
	}

	@Override
	public boolean isEnabled(){
		return this.planFeatureEnabled;
	}

	@Override
	public void setName(String planFeatureName) {
		String name = this.planFeatureName;
		this.planFeatureName = planFeatureName;
		this.firePropertyChange("name", name, planFeatureName);
	}

	@Override
	public void setPlanFeatureType(TestPlanFeatureType planFeatureType){
		TestPlanFeatureType oldPlanFeatureType = this.planFeatureType;
		this.planFeatureType = planFeatureType;
		this.firePropertyChange("planFeatureType", oldPlanFeatureType, planFeatureType);
	}

	@Override
	public void setConnectionId(IIdentifier value){
		IIdentifier connectionId = this.connectionId;
		this.connectionId = value;
		this.firePropertyChange("connectionId", connectionId, value);
	}

	/**
	 * Fires no event for the swap itself; only later changes inside the attached list surface,
	 * through propertyChange.
	 */
	@Override
	public void setSettings(INamedValueListValue settingsList){
		if (this.settings != null) {
			this.settings.removePropertyChangeListener(this);
		}
		this.settings = settingsList;
		if (this.settings != null) {
			this.settings.addPropertyChangeListener(this);
		}
	}

	@Override
	public void setEnabled(boolean planFeatureEnabled){
		// The old value is boxed so the event carries Boolean objects on both sides.
		Boolean oldEnabled = this.planFeatureEnabled;
		this.planFeatureEnabled = planFeatureEnabled;
		this.firePropertyChange("enabled", oldEnabled, Boolean.valueOf(planFeatureEnabled));
	}

    /**
     * The type is written as its enum constant name, which fromPortable turns back with valueOf;
     * settings go into a nested "namedValues" element under id 10.
     */
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.planFeatureName, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.planFeatureType.name(), 2, "type", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.connectionId, 3, "connectionId", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(Boolean.valueOf(this.planFeatureEnabled), 4, "enabled", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.settings, 10, "settings", "namedValues", IPortable.FieldPlacement.AsElement, null);
    }

    public Object fromPortable(IPortableSerializer serializer) {
    	this.planFeatureName = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
    	// An unknown type name makes Enum.valueOf throw IllegalArgumentException.
    	this.planFeatureType = TestPlanFeatureType.valueOf(serializer.getString(2, "type", IPortable.FieldPlacement.AsAttribute, null));
    	this.connectionId = (IIdentifier)serializer.getPortable(3, "connectionId", "id", IPortable.FieldPlacement.AsAttribute, null);
    	this.planFeatureEnabled = serializer.getBoolean(4, "enabled", IPortable.FieldPlacement.AsAttribute, true);
    	this.setSettings((INamedValueListValue)serializer.getPortable(10, "settings", "namedValues", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Only events whose source is the currently attached list are re-fired, as a "settings"
		// change with a null old value and the list itself as the new value.
		if (evt.getSource() == this.settings) {
			this.firePropertyChange("settings", null, this.settings);
		}

	}

}
