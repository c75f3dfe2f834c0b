/*
 * Declares a named, portable test plan setting with change notification, holding a setting type, a
 * plugin name, and a primitive value with its value type, each with a getter and setter.
 */
package com.elridor.core.model.test.api.testplan;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValueType;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.test.java.testplan.TestPlanSettingType;
import com.elridor.core.serialization.api.IPortable;

public interface ITestPlanSetting extends IPortable, IHasName, IWithPropertyChangeSupport {

	/**
	 * Tag string for this portable type, in the same style as the planFeature tag.
	 */
	public static final String PORTABLE_TAG = "planSetting";

	public TestPlanSettingType getPlanSettingType();

	public String getPlanSettingPluginName();

	public IValueType getPlanSettingValueType();

	/**
	 * Value and value type have separate setters, so a caller changing one must keep the other
	 * consistent itself.
	 */
	public IPrimitiveValue getPlanSettingValue();

	public void setPlanSettingType(TestPlanSettingType settingType);

	public void setPlanSettingPluginName(String pluginName);

	public void setPlanSettingValue(IPrimitiveValue settingValue);

	public void setPlanSettingValueType(IValueType planSettingValueType);
}
