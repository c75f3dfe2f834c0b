package com.elridor.core.testapi.osgi;

import com.elridor.core.model.base.api.IRuntimeBrowserConfigurationService;
import com.elridor.core.testapi.java.RuntimeBrowserConfigurationServiceImpl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle context for ProvarSeleniumDriver, which looks up the browser configuration
 * services in it, and registers the service that starts local and Selenium Grid browsers.
 */
public class TestApiActivator implements BundleActivator {

	/**
	 * Set in start and cleared in stop, so it is null while the bundle is inactive.
	 */
	private static BundleContext fContext;

	public static BundleContext getContext() {
		return fContext;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		fContext = context;

		context.registerService(
				IRuntimeBrowserConfigurationService.class.getName(),
				new RuntimeBrowserConfigurationServiceImpl(),
				null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		fContext = null;
	}
}
