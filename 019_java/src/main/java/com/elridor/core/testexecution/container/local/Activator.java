package com.elridor.core.testexecution.container.local;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Main class of the child container JVM that JavaTestExecutionContainerFactory launches. It boots
 * the OSGi framework found on the class path, with its storage in the plugin.osgi.instance area,
 * starts the test API bundle's activator (the browser configuration service that the driver looks
 * up), then the container bundle's Activator with the framework's context, which registers the
 * execution service and runs LocalTestExecutionContainerRunner. The runner takes its port from
 * PROVAR_PORT and ends the process when the controller tells it to exit.
 */
public class Activator {

	public static void main(String[] args) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		String storage = System.getProperty("plugin.osgi.instance");
		if (storage != null) {
			config.put(Constants.FRAMEWORK_STORAGE, storage);
		}
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

		FrameworkFactory frameworkFactory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
		Framework framework = frameworkFactory.newFramework(config);
		framework.start();

		new com.elridor.core.testapi.osgi.TestApiActivator().start(framework.getBundleContext());
		new com.elridor.core.testexecution.container.java.Activator().start(framework.getBundleContext());
	}
}
