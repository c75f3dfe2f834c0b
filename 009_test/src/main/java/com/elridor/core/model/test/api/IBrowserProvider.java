package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

/**
 * A {@link IBrowserProvider} encapsulates all the data associated with a browser provider (such as Sauce Labs, BrowserStack, etc).
 */
public interface IBrowserProvider extends IHasName, IHasBrowserPlatformProperties, IHasBrowserProviderDevices, IHasTestProject, IWithPropertyChangeSupport, IPortable {

	/**
	 * Tag used for this type in portable form.
	 */
	static final String PORTABLE_TAG = "browserProvider";

	/**
	 * The provider type is held as a name, not as an IBrowserProviderType object.
	 */
	String getBrowserProviderTypeName();

	void setBrowserProviderTypeName(String browserProviderTypeName);
	
	/**
	 * @param  testProject  the test project
	 * @param  name  the name
	 * @return the {@link ISelectedBrowserConfiguration} for the passed-in test project
	 *         using this browser provider
	 */
	ISelectedBrowserConfiguration getSelectedBrowserConfiguration(ITestProject testProject, String name);
}
