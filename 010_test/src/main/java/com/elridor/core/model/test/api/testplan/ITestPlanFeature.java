/*
 * Declares a named, portable test plan feature with change notification, made of a feature type,
 * an enabled flag, the identifier of a connection and a list of named settings values.
 */
package com.elridor.core.model.test.api.testplan;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.serialization.api.IPortable;

public interface ITestPlanFeature extends IPortable, IHasName, IWithPropertyChangeSupport {

	public static final String PORTABLE_TAG = "planFeature";

	public TestPlanFeatureType getPlanFeatureType();

	/**
	 * The connection is held by IIdentifier rather than by name, so it can be resolved through
	 * ITestProject.getConnection(IIdentifier).
	 */
	public IIdentifier getConnectionId();

	public void setConnectionId(IIdentifier connectionId);

	public INamedValueListValue getSettings();

	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	public void setPlanFeatureType(TestPlanFeatureType planFeatureType);

	/**
	 * Settings are replaced as a whole value; no per-entry add or remove is declared here.
	 */
	public void setSettings(INamedValueListValue settings);

}
