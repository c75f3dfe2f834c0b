/*
 * Represents one named plan setting, optionally tied to a plugin, with a value type and a
 * primitive value. Identity for equals and hashCode is the name, plugin name and type, not the
 * value, which lets a plan item find and replace a setting by indexOf. The value is observed:
 * setPlanSettingValue moves this object's listener to the new value and propertyChange re-fires
 * its inner changes as "planSettingValue" events. fromPortable restores the fields from the
 * serializer and installs the value through that setter.
 */
package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.testplan.ITestPlanSetting;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A Plan Setting represents a setting value associated with an individual plan.
 */
public class TestPlanSettingImpl extends PropertyChangeBase implements ITestPlanSetting, PropertyChangeListener {

	private String planSettingName;
	/**
	 * STANDARD is also what fromPortable keeps when no type attribute was written.
	 */
	private TestPlanSettingType planSettingType = TestPlanSettingType.STANDARD;
	private String planSettingPluginName;
	private IValueType planSettingValueType;
	private IPrimitiveValue planSettingValue;

	@Override
	public String getName() {
		return this.planSettingName;
	}

	@Override
	public IPrimitiveValue getPlanSettingValue() {
		return this.planSettingValue;
	}

	@Override
	public TestPlanSettingType getPlanSettingType() {
		return this.planSettingType;
	}

	@Override
	public String getPlanSettingPluginName() {
		return this.planSettingPluginName;
	}

	@Override
	public IValueType getPlanSettingValueType() {
		return this.planSettingValueType;
	}

    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.planSettingName, 1, "name", IPortable.FieldPlacement.AsAttribute, null);
        // The type is omitted for STANDARD, matching the field's default, so only non-standard
        // types add an attribute.
        if (this.planSettingType != TestPlanSettingType.STANDARD) {
            serializer.put(this.planSettingType.name(), 2, "type", IPortable.FieldPlacement.AsAttribute, null);
        }
        serializer.put(this.planSettingPluginName, 3, "pluginName", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.planSettingValueType, 4, "valueType", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(this.planSettingValue, 5, "value", "value",
                        IPortable.FieldPlacement.AsElement, null);
    }

    public Object fromPortable(IPortableSerializer serializer) {
        this.planSettingName = serializer.getString(1, "name", IPortable.FieldPlacement.AsAttribute, null);
        String settingType = serializer.getString(2, "type", IPortable.FieldPlacement.AsAttribute, null);
        // A missing attribute leaves the STANDARD default; an unknown name makes valueOf throw
        // IllegalArgumentException.
        if (settingType != null) {
            this.planSettingType = TestPlanSettingType.valueOf(settingType);
        }
        this.planSettingPluginName = serializer.getString(3, "pluginName", IPortable.FieldPlacement.AsAttribute, null);
        this.planSettingValueType = (IValueType)serializer.getPortable(4, "valueType", IValueType.class.getName(),
        		IPortable.FieldPlacement.AsAttribute, null);
        // Goes through the setter so the loaded value gets this listener and a change event fires.
        this.setPlanSettingValue((IPrimitiveValue)serializer.getPortable(5, "value", "value", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

	/**
	 * Name, type and plugin name feed equals and hashCode, so changing them while the setting sits
	 * in a list or hash set changes whether lookups find it.
	 */
	@Override
	public void setName(String name) {
		this.planSettingName = name;
	}

	/**
	 * Combines the same three fields as equals with the usual 31 multiplier, a null field counting
	 * as 0, so equal settings share a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.planSettingName == null) ? 0 : this.planSettingName.hashCode());
		result = prime * result + ((this.planSettingPluginName == null) ? 0 : this.planSettingPluginName.hashCode());
		result = prime * result + ((this.planSettingType == null) ? 0 : this.planSettingType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final TestPlanSettingImpl other = (TestPlanSettingImpl)obj;
		if (this.planSettingName == null) {
			if (other.planSettingName != null) {
				return false;
			}
		} else if (!this.planSettingName.equals(other.planSettingName)) {
			return false;
		}
		if (this.planSettingPluginName == null) {
			if (other.planSettingPluginName != null) {
				return false;
			}
		} else if (!this.planSettingPluginName.equals(other.planSettingPluginName)) {
			return false;
		}
		// Enum constants are compared by identity, which is exact for enums.
		if (this.planSettingType != other.planSettingType) {
			return false;
		}
		return true;
	}

	@Override
	public void setPlanSettingType(TestPlanSettingType type) {
		this.planSettingType = type;
	}

	@Override
	public void setPlanSettingPluginName(String pluginName) {
		this.planSettingPluginName = pluginName;
	}

	@Override
	public void setPlanSettingValue(IPrimitiveValue val) {
		// Detaches from the old value first so it no longer re-fires through this setting; the new
		// value is attached only after the change event.
		if (this.planSettingValue != null) {
			this.planSettingValue.removePropertyChangeListener(this);
		}
		IPrimitiveValue planSettingValue = this.planSettingValue;
		this.planSettingValue = val;
		this.firePropertyChange("planSettingValue", planSettingValue, val);
		if(this.planSettingValue != null) {
			this.planSettingValue.addPropertyChangeListener(this);
		}
	}

	@Override
	public void setPlanSettingValueType(IValueType val) {
		this.planSettingValueType = val;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Events from anything but the current value are ignored; the re-fired event has null as
		// old value and the value itself as new.
		if(evt.getSource() == this.planSettingValue) {
			this.firePropertyChange("planSettingValue", null, this.planSettingValue);
		}
	}

}
