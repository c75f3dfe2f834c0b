/*
 * Represents an environment in a test project's configuration tree. It reuses the base class for
 * its name, title and serialization fields, reports its name as its title, and exposes one child:
 * a list wrapper labelled for application versions.
 */
package com.elridor.core.model.test.java;

import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestProjectConfigurationItem;
import com.elridor.core.serialization.api.IPortableSerializer;

import java.util.ArrayList;
import java.util.List;

public class TestEnvironmentImpl extends TestProjectConfigurationItemBase implements ITestEnvironment
{
    /**
     * TestModelPortableClasses uses this constant as the serializer tag for this class.
     */
    public static final String PORTABLE_TAG = "environment";
    
    @Override
    public String getTitle() {
        // Ignores the stored title, so setTitle has no visible effect through this getter.
        return getName();
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        super.fromPortable(serializer);
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        super.toPortable(serializer);
    }

	@Override
	public List<? extends ITestProjectConfigurationItem> getChildConfigurationItems() {
		List<ITestProjectConfigurationItem> result = new ArrayList<ITestProjectConfigurationItem>();
		result.add(new TestProjectConfigurationListWrapper(getTestProject(), getParentConfigurationItem(),
				"AppVersions", "Application Versions", 
				null));
		return result;
	}
}
