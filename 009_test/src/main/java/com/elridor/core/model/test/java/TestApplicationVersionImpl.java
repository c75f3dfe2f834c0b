/*
 * Configuration item for one application version, holding the plugin requirements it needs. Each
 * requirement in the list gets this item's test project and this object as its listener, and
 * replacing or removing a requirement clears both. A change inside any requirement is re-fired as
 * a "testPluginRequirements" change carrying the whole list. The child configuration items it
 * reports are not the requirements themselves but one wrapper node, built anew on each call.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.ITestApplicationVersion;
import com.elridor.core.model.test.api.ITestPluginRequirement;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class TestApplicationVersionImpl extends TestProjectConfigurationItemBase
        implements ITestApplicationVersion, PropertyChangeListener {

    public static final String PORTABLE_TAG = "applicationVersion";

    private List<ITestPluginRequirement> testPluginRequirements;

    public List<ITestPluginRequirement> getTestPluginRequirements() {
        return testPluginRequirements;
    }

    public void setTestPluginRequirements(List<ITestPluginRequirement> pluginRequirements) {
        // Old requirements are unlinked before the swap so only current ones are listened to and
        // hold this project.
        if (testPluginRequirements != null) {
            for (ITestPluginRequirement pluginRequirement : testPluginRequirements) {
                pluginRequirement.setTestProject(null);
                pluginRequirement.removePropertyChangeListener(this);
            }
        }
        testPluginRequirements = pluginRequirements;
        if (testPluginRequirements != null) {
            for (ITestPluginRequirement application : testPluginRequirements) {
                application.setTestProject(testProject);
                application.addPropertyChangeListener(this);
            }
        }
    }

    @Override
    public void addTestPluginRequirement(ITestPluginRequirement pluginRequirement) {
        if (testPluginRequirements == null) {
            testPluginRequirements = new ArrayList<ITestPluginRequirement>();
        }
        // The size before adding is the new requirement's index; with 1 requirement the event
        // carries index 1.
        int atIndex = testPluginRequirements.size();
        testPluginRequirements.add(pluginRequirement);
        pluginRequirement.setTestProject(testProject);
        pluginRequirement.addPropertyChangeListener(this);
        firePropertyChange("testPluginRequirements", atIndex, null, pluginRequirement);
    }

    @Override
    public void removeTestPluginRequirement(ITestPluginRequirement pluginRequirement) {
        // The requirement is unlinked first, even when the list is null or lacks it, and in those
        // cases no event fires.
        pluginRequirement.removePropertyChangeListener(this);
        pluginRequirement.setTestProject(null);
        if (testPluginRequirements == null) {
            return;
        }

        int atIndex = testPluginRequirements.indexOf(pluginRequirement);
        if (atIndex < 0) {
            return;
        }

        testPluginRequirements.remove(atIndex);
        firePropertyChange("testPluginRequirements", atIndex, pluginRequirement, null);
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        // Going through the setter links each loaded requirement to this item's project and
        // listener.
        setTestPluginRequirements(
                serializer.getList(10, "pluginRequirements", IPortable.FieldPlacement.AsElement, null));
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
        serializer.put(testPluginRequirements, 10, "pluginRequirements", IPortable.FieldPlacement.AsElement, null);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object src = evt.getSource();
        if (src instanceof ITestPluginRequirement) {
            // The whole list is sent as the new value, with a null old value.
            firePropertyChange("testPluginRequirements", null, testPluginRequirements);
        }
    }

    @Override
    public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems() {
        // A fresh list and wrapper are made on every call, so results from two calls are different
        // objects; the wrapper gets this item's project and this item's parent, not this item.
        List<ITestProjectConfigurationItem> result = new ArrayList<ITestProjectConfigurationItem>();
        result.add(new TestProjectConfigurationListWrapper(testProject, getParentConfigurationItem(),
                "Plugin Requirements", "Plugins required by this Application Version", null));
        return result;
    }
}
