/*
 * Models one item of a test plan: a named holder of plan settings and plan features that re-fires
 * its children's property changes as changes of its own list properties, and that can find related
 * items in the Eclipse workspace. Settings and features added through the add methods get this
 * item as a property change listener, and the remove methods detach it. The setters and
 * fromPortable go through those methods rather than touching the lists directly. Only the two
 * lists pass through the portable serializer. getParent and getChildren resolve absolutePath to a
 * workspace file, walk the folder structure and wrap each result in a TestPlanItemReferenceImpl
 * bound to testProject.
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
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * An {@link ITestPlanItem} that can be serialized using the portable serialization engine.
 */
public class TestPlanItemImpl extends PropertyChangeBase
		implements ITestPlanItem, PropertyChangeListener {

	public static final String PORTABLE_TAG = "testPlan";

	/**
	 * Orders features by the order value of their feature type, lower first. Features whose types
	 * share a name, compared ignoring case, are ordered by name in reverse.
	 */
	static class TestPlanFeatureComparator implements Comparator<ITestPlanFeature> {
		@Override
		public int compare(ITestPlanFeature o1, ITestPlanFeature o2) {
			if (o1.getPlanFeatureType().name().equalsIgnoreCase(o2.getPlanFeatureType().name())) {
				// The operands are swapped, so names sort in reverse: for "alpha" and "beta" the
				// result is positive, and "beta" comes first.
				return o2.getName().compareToIgnoreCase(o1.getName());
			} else {
				// Example: type orders 1 and 3 give -2, so the feature whose type has order 1
				// comes first.
				return o1.getPlanFeatureType().getOrder() - o2.getPlanFeatureType().getOrder();
			}
		}

	}

	private String name = null;
	private List<ITestPlanSetting> planSettings = new ArrayList<>();
	private List<ITestPlanFeature> planFeatures = new ArrayList<>();
	private ITestProject testProject = null;

	/**
	 * File system location of this item, used by getParent and getChildren to find it in the
	 * workspace.
	 */
	private String absolutePath;

	@Override
	public List<ITestPlanSetting> getPlanSettings() {
		return Collections.unmodifiableList(this.planSettings);
	}

	@Override
	public List<ITestPlanFeature> getPlanFeatures() {
		// Sorts the backing list itself, so each call reorders the stored features. Indices
		// reported later by add and remove events refer to this sorted order.
		Collections.sort(this.planFeatures, new TestPlanFeatureComparator());
		return Collections.unmodifiableList(this.planFeatures);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String testPlanName) {
		this.name = testPlanName;
	}

	@Override
	public void setPlanSettings(final List<ITestPlanSetting> planSettingList) {
		// Removing from the last index down keeps the remaining indices valid. Each removal goes
		// through removePlanSetting, so its listener is detached and a change is fired.
		for (int i = CollectionSupport.size(this.planSettings) - 1; i >= 0; i--) {
			this.removePlanSetting(this.planSettings.get(i));
		}
		// Each new setting goes through addPlanSetting, so it gets this item as listener. A
		// setting equal to one already present replaces it in place.
		for (final ITestPlanSetting testPlanSetting : CollectionSupport
				.safeIterable(planSettingList)) {
			this.addPlanSetting(testPlanSetting);
		}
	}

	@Override
	public void setPlanFeatures(final List<ITestPlanFeature> planFeatureList) {
		for (int i = CollectionSupport.size(this.planFeatures) - 1; i >= 0; i--) {
			this.removePlanFeature(this.planFeatures.get(i));
		}
		for (final ITestPlanFeature testPlanFeature : CollectionSupport
				.safeIterable(planFeatureList)) {
			this.addPlanFeature(-1, testPlanFeature);
		}
	}

	@Override
	public void toPortable(final IPortableSerializer serializer) {
		// Settings are written under field index 1 and features under 2. Name, absolutePath and
		// testProject are not part of the portable form, so the caller must set them.
		serializer.put(this.planSettings, 1, "planSettings", IPortable.FieldPlacement.AsElement, null);
		serializer.put(this.planFeatures, 2, "planFeatures", IPortable.FieldPlacement.AsElement, null);
	}

	@Override
	public Object fromPortable(final IPortableSerializer serializer) {
		// Reading goes through the setters, so current children are removed first, and the loaded
		// ones get listeners and fire change events just like added ones.
		this.setPlanSettings((List) serializer.getList(1, "planSettings",
				IPortable.FieldPlacement.AsElement, null));
		this.setPlanFeatures((List) serializer.getList(2, "planFeatures",
				IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	@Override
	public void addPlanSetting(final ITestPlanSetting planSetting) {
		if (this.planSettings == null) {
			this.planSettings = new ArrayList<>();
			this.planSettings.add(planSetting);
		} else {
			// indexOf uses equals, so a setting equal to one already held replaces it at the same
			// position, and the old one stops being listened to.
			final int index = this.planSettings.indexOf(planSetting);
			if (index == -1) {
				this.planSettings.add(planSetting);
			} else {
				this.planSettings.remove(index).removePropertyChangeListener(this);
				this.planSettings.add(index, planSetting);
			}
			planSetting.addPropertyChangeListener(this);
			// The event carries the replaced position, or -1 when the setting was appended, with
			// the whole list as the new value.
			this.firePropertyChange("planSettings", index, null, this.planSettings);
		}
	}

	@Override
	public void removePlanSetting(final ITestPlanSetting planSetting) {
		if (this.planSettings == null) {
			return;
		}

		// A setting that is not held is rejected with IllegalArgumentException. The reported index
		// is the setting's position before removal.
		final int index = this.planSettings.indexOf(planSetting);
		if (index < 0) {
			throw new IllegalArgumentException(
					"The supplied Plan Setting is not present on the Plan Item");
		} else {
			planSetting.removePropertyChangeListener(this);
			this.planSettings.remove(planSetting);
			this.firePropertyChange("planSettings", index, planSetting, null);
		}
	}

	@Override
	public void addPlanFeature(final int index, final ITestPlanFeature planFeature) {
		if (this.planFeatures == null) {
			this.planFeatures = new ArrayList<>();
		}
		int index2 = index;
		// A negative index means append: with three features and index -1 the feature goes to
		// position 3, and 3 is the index reported in the event.
		if (index2 < 0) {
			index2 = this.planFeatures.size();
			this.planFeatures.add(planFeature);
		} else {
			this.planFeatures.add(index2, planFeature);
		}

		planFeature.addPropertyChangeListener(this);

		this.firePropertyChange("planFeatures", index2, null, planFeature);
	}

	@Override
	public void removePlanFeature(final ITestPlanFeature planFeature) {
		if (this.planFeatures == null) {
			return;
		}
		if (planFeature != null) {
			// The listener is detached before the presence check, so it is removed even when the
			// call then throws for a feature that is not held.
			planFeature.removePropertyChangeListener(this);
		}
		final int index = this.planFeatures.indexOf(planFeature);
		if (index < 0) {
			throw new IllegalArgumentException(
					"The supplied Plan Feature is not present on the Plan Item");
		} else {
			this.planFeatures.remove(planFeature);
			this.firePropertyChange("planFeatures", index, planFeature, null);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// A change inside a child is re-fired as a change of the matching list property, with the
		// child as the new value. A source that implements both interfaces fires both events.
		if (event.getSource() instanceof ITestPlanSetting) {
			this.firePropertyChange("planSettings", null, event.getSource());
		}
		if (event.getSource() instanceof ITestPlanFeature) {
			this.firePropertyChange("planFeatures", null, event.getSource());
		}
	}

	@Override
	public ITestPlanItemReference getParent() {
		final IContainer root = ResourcesPlugin.getWorkspace().getRoot();
		if (StringUtils.isEmpty(this.absolutePath)) {
			return null;
		}
		// getFileForLocation maps the file system location to a workspace file. It gives null when
		// the location lies outside the workspace, and then there is no parent.
		IPath location = new Path(this.absolutePath);
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		if (file == null || file.getFullPath() == null) {
			return null;
		}
		location = file.getFullPath();
		// The file's full path is reused as a folder handle only to reach its parent container.
		// For a file at /p/a/x.testinstance the container is /p/a, and the parent is
		// /p/a/.planitem if that file exists.
		final IFolder folder = root.getFolder(new Path(location.toString()));
		if (folder == null) {
			return null;
		}

		final IContainer container = folder.getParent();
		if (container == null) {
			return null;
		}

		if (container.getFile(new Path(".planitem")).exists()) {
			final ITestPlanItemReference ref =
					new TestPlanItemReferenceImpl(
							this.testProject,
							new File(container.getLocationURI().getPath(), ".planitem")
									.getAbsolutePath());
			return ref;
		}
		return null;
	}

	@Override
	public List<ITestPlanItemReference> getChildren() {
		final List<ITestPlanItemReference> children = new ArrayList<>();
		final IContainer root = ResourcesPlugin.getWorkspace().getRoot();
		if (StringUtils.isEmpty(this.absolutePath)) {
			// A missing path, or one outside the workspace, yields null here rather than an empty
			// list.
			return null;
		}
		IPath location = new Path(this.absolutePath);
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		if (file == null || file.getFullPath() == null) {
			return null;
		}
		location = file.getFullPath();

		// An item whose name ends with .testinstance is a leaf and has no children.
		if (this.name.endsWith(".testinstance")) {
			return children;
		}
		// The item's full path is treated as a folder. Each subfolder becomes a reference to its
		// .planitem file, each .testinstance file becomes a reference to itself, and other members
		// are skipped.
		final IFolder folder = root.getFolder(new Path(location.toString()));
		if (folder != null && folder.exists()) {
			try {
				for (final IResource resource : folder.members()) {
					if (resource instanceof IFolder) {
						children.add(
								new TestPlanItemReferenceImpl(
										this.testProject,
										new File(resource.getLocationURI().getPath(), ".planitem")
												.getAbsolutePath()));
					} else if (resource instanceof IFile
							&& "testinstance".equals(resource.getFileExtension())) {
						children.add(
								new TestPlanItemReferenceImpl(
										this.testProject, resource.getLocationURI().getPath()));
					}
				}
				return children;
			} catch (final CoreException e) {
				// Ignore because an empty list will be returned
			}
		}
		// Reached when the folder does not exist or members() threw CoreException; the list then
		// holds whatever was collected before that point.
		return children;
	}

	@Override
	public void setTestProject(final ITestProject testProject) {
		this.testProject = testProject;
	}

	@Override
	public String getAbsolutePath() {
		return this.absolutePath;
	}

	@Override
	public void setAbsolutePath(final String absolutePath) {
		this.absolutePath = absolutePath;
	}

}
