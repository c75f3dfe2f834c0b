/*
 * Holds a test plan item's ordered plan settings and plan features and relays their changes: the
 * add and remove methods attach or detach this object as listener and fire indexed "planSettings"
 * or "planFeatures" events, and propertyChange re-fires inner changes under the same names.
 * Serialization covers only the two lists, restored through setPlanSettings and setPlanFeatures so
 * every loaded element gets the listener. Name, project and absolute path are set separately;
 * getParent and getChildren resolve the absolute path in the Eclipse workspace to build references
 * to neighbouring plan items.
 */
package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.base.java.PropertyChangeBase;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.testplan.ITestPlanFeature;
import com.elridor.core.model.test.api.testplan.ITestPlanItem;
import com.elridor.core.model.test.api.testplan.ITestPlanSetting;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.support.java.CollectionSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class TestPlanItemImpl extends PropertyChangeBase implements ITestPlanItem, PropertyChangeListener{

	public static final String PORTABLE_TAG = "testPlan";

	/**
	 * Orders features by ascending type order value; features whose type names match ignoring case
	 * sort by name in reverse case-insensitive order, so "beta" comes before "Alpha".
	 */
	static class TestPlanFeatureComparator implements Comparator<ITestPlanFeature>{

		@Override
		public int compare(ITestPlanFeature o1, ITestPlanFeature o2) {
			if(o1.getPlanFeatureType().name().equalsIgnoreCase(o2.getPlanFeatureType().name()))
				return o2.getName().compareToIgnoreCase(o1.getName());
			else
				return o1.getPlanFeatureType().getOrder() - o2.getPlanFeatureType().getOrder();
		}

	}
	private String planItemName = null;
	private List<ITestPlanSetting> planSettings = new ArrayList<ITestPlanSetting>();
	private List<ITestPlanFeature> planFeatures = new ArrayList<ITestPlanFeature>();
	private ITestProject testProject = null;
	private String absolutePath;

	@Override
	public List<ITestPlanSetting> getPlanSettings() {
		return Collections.unmodifiableList(this.planSettings);
	}

	@Override
	public List<ITestPlanFeature> getPlanFeatures() {
		// Sorts the backing list in place, so the order toPortable writes depends on whether this
		// getter has run since the last change.
		Collections.sort(this.planFeatures, new TestPlanFeatureComparator());
		return Collections.unmodifiableList(this.planFeatures);
	}

	@Override
	public String getName() {
		return this.planItemName;
	}


	@Override
	public void setName(String testPlanName) {
		this.planItemName = testPlanName;
	}

	@Override
	public void setPlanSettings(List<ITestPlanSetting> planSettingList) {
		// Walks backwards so each removal leaves the remaining indices valid, and goes through
		// removePlanSetting so listeners are detached and a removal event fires per element.
		for (int i=CollectionSupport.size(this.planSettings)-1; i>=0; i--) {
			this.removePlanSetting(this.planSettings.get(i));
		}
		for (ITestPlanSetting testPlanSetting : CollectionSupport.safeIterable(planSettingList)) {
			this.addPlanSetting(testPlanSetting);
		}
	}

	@Override
	public void setPlanFeatures(List<ITestPlanFeature> planFeatureList) {
		// Same clearing as for settings; each new feature is then appended by passing index -1.
		for (int i=CollectionSupport.size(this.planFeatures)-1; i>=0; i--) {
			this.removePlanFeature(this.planFeatures.get(i));
		}
		for (ITestPlanFeature testPlanFeature : CollectionSupport.safeIterable(planFeatureList)) {
			this.addPlanFeature(-1, testPlanFeature);
		}
	}

    public void toPortable(IPortableSerializer serializer) {
        serializer.put(this.planSettings, 1, "planSettings", IPortable.FieldPlacement.AsElement, null);
        serializer.put(this.planFeatures, 2, "planFeatures", IPortable.FieldPlacement.AsElement, null);
    }

    @SuppressWarnings("unchecked")
    public Object fromPortable(IPortableSerializer serializer) {
        // Going through the setters attaches this item as listener to every loaded element and
        // fires the matching events.
        this.setPlanSettings(serializer.getList(1, "planSettings", IPortable.FieldPlacement.AsElement, null));
        this.setPlanFeatures(serializer.getList(2, "planFeatures", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

	@Override
	public void addPlanSetting(ITestPlanSetting planSetting) {
		if (this.planSettings == null) {
			this.planSettings = new ArrayList<ITestPlanSetting>();
			this.planSettings.add(planSetting);
		} else {

			// indexOf uses equals, which for TestPlanSettingImpl compares name, plugin name and
			// type, so a setting with the same identity replaces the earlier one in place instead
			// of being added twice.
			int index = this.planSettings.indexOf(planSetting);
			if (index == -1) {
				this.planSettings.add(planSetting);
			} else {
				// The replaced setting stops reporting to this item before its successor is
				// inserted at the same position.
				this.planSettings.remove(index).removePropertyChangeListener(this);
				this.planSettings.add(index, planSetting);

			}
			planSetting.addPropertyChangeListener(this);
			// The event index is -1 for an appended setting and the old position for a
			// replacement; its old value is null in both cases.
			this.firePropertyChange("planSettings", index, null, this.planSettings);
		}

	}

	@Override
	public void removePlanSetting(ITestPlanSetting planSetting) {
		if (this.planSettings == null) {
			return;
		}
		int index = this.planSettings.indexOf(planSetting);
		if (index < 0) {
			throw new IllegalArgumentException("The supplied Plan Setting is not present on the Plan Item");
		}
		planSetting.removePropertyChangeListener(this);
		this.planSettings.remove(planSetting);
		this.firePropertyChange("planSettings", index, planSetting, null);
	}

	@Override
	public void addPlanFeature(int index, ITestPlanFeature planFeature) {

		if (this.planFeatures == null) {
			this.planFeatures = new ArrayList<ITestPlanFeature>();
		}

		// A negative index appends and the reported index becomes the size before adding, e.g. 3
		// when the list held three features; an index greater than the size makes ArrayList throw
		// IndexOutOfBoundsException.
		if (index < 0) {
			index = this.planFeatures.size();
			this.planFeatures.add(planFeature);
		} else {
			this.planFeatures.add(index, planFeature);
		}

		planFeature.addPropertyChangeListener(this);
		this.firePropertyChange("planFeatures", index, null, planFeature);
	}

	@Override
	public void removePlanFeature(ITestPlanFeature planFeature) {

		if (this.planFeatures == null) {
			return;
		}
		if (planFeature != null) {
			planFeature.removePropertyChangeListener(this);
		}
		int index = this.planFeatures.indexOf(planFeature);
		if (index < 0) {
			throw new IllegalArgumentException("The supplied Plan Feature is not present on the Plan Item");
		}
		this.planFeatures.remove(planFeature);

		this.firePropertyChange("planFeatures", index, planFeature, null);

	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		//
		// Re-fire changes of contained plan settings and plan features as changes of this item.
		//
		if (event.getSource() instanceof ITestPlanSetting) {
			this.firePropertyChange("planSettings", null, event.getSource());
		}
		if (event.getSource() instanceof ITestPlanFeature) {
			this.firePropertyChange("planFeatures", null, event.getSource());
		}
	}

	@Override
	public ITestPlanItemReference getParent() {
		// Resolves the item's file in the workspace from its absolute path, then looks for a
		// ".planitem" file in the container holding that file. For a file at workspace path
		// /P/plans/a.testinstance this checks /P/plans/.planitem and, if it exists, returns a
		// reference to its file-system path; any failed step gives null.
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if(StringUtils.isEmpty(this.absolutePath)) {
			return null;
		}
		final IPath location = new Path(this.absolutePath);
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		if(file == null || file.getFullPath()==null) {
			return null;
		}
		final IFolder folder = ((IContainer) root).getFolder(new Path(file.getFullPath().toString()));
		if(folder==null) {
			return null;
		}
		final IContainer containerFolder = folder.getParent();
		if(containerFolder==null) {
			return null;
		}
		final IFile parentPlanItemFile = containerFolder.getFile(new Path(".planitem"));
		if(parentPlanItemFile.exists()) {
			ITestPlanItemReference ref = new TestPlanItemReferenceImpl(this.testProject, new File(containerFolder.getLocationURI().getPath(), ".planitem").getAbsolutePath());
			return ref;
		}
		return null;
	}

	@Override
	public List<ITestPlanItemReference> getChildren() {

		// Returns null when no path is set or the path lies outside the workspace, and an empty
		// list for a name ending in ".testinstance".
		List<ITestPlanItemReference> children = new ArrayList<>();
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if(StringUtils.isEmpty(this.absolutePath)) {
			return null;
		}

		final IPath location = new Path(this.absolutePath);
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		if(file == null || file.getFullPath()==null) {
			return null;
		}
		if(this.planItemName.endsWith(".testinstance")) {
			return children;
		}
		// Treats the item's workspace path as a folder: each subfolder contributes the path of its
		// ".planitem" file, each ".testinstance" file its own path, and other members are skipped;
		// a path that is not an existing folder yields an empty list.
		final IFolder folder = ((IContainer) root).getFolder(new Path(file.getFullPath().toString()));
		if (folder != null && folder.exists()) {
			try {
				for (IResource resource : folder.members()) {
					if ((resource instanceof IFolder)) {
						children.add(new TestPlanItemReferenceImpl(this.testProject, new File(resource.getLocationURI().getPath(), ".planitem").getAbsolutePath()));
					} else if ((resource instanceof IFile) && "testinstance".equals(((IFile) resource).getFileExtension())){
						children.add(new TestPlanItemReferenceImpl(this.testProject, resource.getLocationURI().getPath()));
					}
				}
			} catch (CoreException e) {
				// A failure while listing members returns the references gathered so far.
				return children;
			}
		}
		return children;
	}

	@Override
	public void setTestProject(ITestProject testProject) {
		this.testProject = testProject;
	}

	@Override
	public String getAbsolutePath() {
		return absolutePath;
	}

	@Override
	public void setAbsolutePath(String absolutePath) {
		this.absolutePath = absolutePath;
	}
}
