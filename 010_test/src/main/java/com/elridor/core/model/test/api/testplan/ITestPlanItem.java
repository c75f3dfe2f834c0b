/*
 * Declares a node in a tree of test plan items. Each node holds plan settings and plan features,
 * reaches its parent and children through references, and records its absolute path and owning
 * project. A reference pairs a path string with an item instance.
 */
package com.elridor.core.model.test.api.testplan;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestPlanItem extends IPortable, IHasName, IWithPropertyChangeSupport {

	public List<ITestPlanSetting> getPlanSettings();

	public List<ITestPlanFeature> getPlanFeatures();

	public void setPlanSettings(List<ITestPlanSetting> planSettings);

	public void setPlanFeatures(List<ITestPlanFeature> planFeatures);

	public void addPlanSetting(ITestPlanSetting item);

	public void removePlanSetting(ITestPlanSetting item);

	/**
	 * Unlike addPlanSetting, this takes an index, so callers choose the feature's position in the
	 * list.
	 */
	public void addPlanFeature(int index, ITestPlanFeature item);

	public void removePlanFeature(ITestPlanFeature item);

	public ITestPlanItemReference getParent();

	public List<ITestPlanItemReference> getChildren();

	/**
	 * Only a setter for the owning project is declared here; no getter is part of this interface.
	 */
	public void setTestProject(ITestProject testProject);

	public String getAbsolutePath();

	public void setAbsolutePath(String absolutePath);
	
	/**
	 * A reference exposes both the path and the item; ITestProject.getTestPlanItem(File) is the
	 * declared lookup from a file.
	 */
	interface ITestPlanItemReference{
		public ITestPlanItem getInstance();
		public String getPath();
	}
}
