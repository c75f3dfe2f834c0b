/*
 * Configuration item for an application that owns a list of application versions, which also serve
 * as its child configuration items. Each version in the list is linked back: it gets this item's
 * test project, this item as its parent configuration item, and this object as its listener, and
 * removing or replacing versions clears all three. Every change to the list or inside a version
 * fires both "testApplicationVersions" and "childConfigurationItems", so observers of either name
 * see it. Versions are saved under serializer id 10, after the base item's fields.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.ITestApplication;
import com.elridor.core.model.test.api.ITestApplicationVersion;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class TestApplicationImpl extends TestProjectConfigurationItemBase implements ITestApplication, PropertyChangeListener {
	
	public static final String PORTABLE_TAG = "application";

    private List<ITestApplicationVersion> testApplicationVersions;
    private List<ITestProjectConfigurationItem> childConfigurationItems;	
    
	public List<ITestApplicationVersion> getTestApplicationVersions() {
		return testApplicationVersions;
	}
	
	public void setTestApplicationVersions(List<ITestApplicationVersion> versions) {
		// Old versions are unlinked before the list is replaced, so a version dropped from the
		// list no longer points at this item or reports to it.
		if(testApplicationVersions != null) {
			for(ITestApplicationVersion applicationVersion : testApplicationVersions) {
				applicationVersion.setTestProject(null);
				applicationVersion.setParentConfigurationItem(null);
				applicationVersion.removePropertyChangeListener(this);
			}
		}
		this.testApplicationVersions = versions;
		if(testApplicationVersions != null) {
			for(ITestApplicationVersion applicationVersion : testApplicationVersions) {
				applicationVersion.setTestProject(testProject);
				applicationVersion.setParentConfigurationItem(this);
				applicationVersion.addPropertyChangeListener(this);
			}
		}
	}
	
	public void addTestApplicationVersion(ITestApplicationVersion applicationVersion) {
		if(testApplicationVersions == null) {
			testApplicationVersions = new ArrayList<ITestApplicationVersion>();
		}
		// The size before adding is the new version's index; with 3 versions the events carry
		// index 3.
		int atIndex = testApplicationVersions.size();
		testApplicationVersions.add(applicationVersion);
		applicationVersion.setTestProject(getTestProject());
		applicationVersion.setParentConfigurationItem(this);
		applicationVersion.addPropertyChangeListener(this);
		firePropertyChange("testApplicationVersions", atIndex, null, applicationVersion);
		firePropertyChange("childConfigurationItems", atIndex, null, applicationVersion);
	}
	
	public void removeTestApplicationVersion(ITestApplicationVersion applicationVersion) {
        // The version is unlinked first, even when the list is null or does not hold it, and in
        // those cases no event fires.
        applicationVersion.removePropertyChangeListener(this);
        applicationVersion.setTestProject(null);
	    applicationVersion.setParentConfigurationItem(null);
	    
		if(testApplicationVersions == null) {
			return;
		}
		
		int atIndex = testApplicationVersions.indexOf(applicationVersion);
		if(atIndex < 0) {
			return;
		}
		
		// Removal goes by the index found above, so the index in the events is the removed
		// position.
		testApplicationVersions.remove(atIndex);
		firePropertyChange("testApplicationVersions", atIndex, applicationVersion, null);
		firePropertyChange("childConfigurationItems", atIndex, applicationVersion, null);
	}
	
	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		// Going through the setter links each loaded version to this item.
		setTestApplicationVersions(serializer.getList(10, "versions", IPortable.FieldPlacement.AsElement, null));
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		serializer.put(testApplicationVersions, 10, "versions", IPortable.FieldPlacement.AsElement, null);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
	    Object src = evt.getSource();
	    if(src instanceof ITestApplicationVersion) {
	        // Any change inside a version is reported as a change of the whole list, with a null
	        // old value.
	        firePropertyChange("testApplicationVersions", null, testApplicationVersions);
            firePropertyChange("childConfigurationItems", null, testApplicationVersions);
	    }
	}
	
    @Override
    public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems() {
        // Created on first use so callers never get null; the returned list is the live field, so
        // changes made through it skip linking and events.
        if(testApplicationVersions == null) {
            testApplicationVersions = new ArrayList<ITestApplicationVersion>();
        }
        return testApplicationVersions;
    }
    
    @Override
    public void setTestProject(ITestProject testProject) {
        // The new project is passed down to every version, so versions follow this item's project.
        super.setTestProject(testProject);
        if(testApplicationVersions != null) {
            for(ITestApplicationVersion applicationVersion : testApplicationVersions) {
                applicationVersion.setTestProject(testProject);
            }
        }
    }

	@Override
	public boolean getHasChildConfigurationItems() {
		// Always true, even when there are no versions.
		return true;
	}
}
