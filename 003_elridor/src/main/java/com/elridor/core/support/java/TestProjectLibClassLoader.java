package com.elridor.core.support.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * A class loader that is responsible for being a single point of reference for all jar library files in a test project.
 */
public class TestProjectLibClassLoader extends URLClassLoader {

	/**
	 * Creates a new test project library class loader
	 * @param runtimeConfiguration	The runtime configuration information
	 * @param parentClassLoader		The parent class loader
	 */
	public TestProjectLibClassLoader(IRuntimeConfiguration runtimeConfiguration, ClassLoader parentClassLoader) {
		// The URL list is built by a static method because it must exist before the superclass
		// constructor runs.
		super(getTestProjectLibJarUrls(runtimeConfiguration), parentClassLoader);
	}


	/**
	 * Returns the URL(s) of the jars from the <code>lib</code> folder of the test project
	 * @param runtimeConfiguration	The runtime configuration information
	 * @return	A URL array of all jars in the test project's <code>lib</code> folder
	 */
	private static URL[] getTestProjectLibJarUrls(IRuntimeConfiguration runtimeConfiguration) {
		List<URL> urls = new ArrayList<URL>();
		// The lib folder sits directly under the test project path. If it is missing, the array is
		// empty and only the parent loader is consulted.
		File libFolder = new File(runtimeConfiguration.getTestProjectPath(),"lib");
		addJarUrls(runtimeConfiguration, urls, libFolder);
		return urls.toArray(new URL[urls.size()]);
	}


	/**
	 * Add to the array all jar URLs from the specified folder or any sub-folders beneath it.
	 * @param runtimeConfiguration	The current runtime configuration
	 * @param urls					The list of jar URLs (that will be modified within the method)
	 * @param folder				The folder currently being processed
	 */
	private static void addJarUrls(IRuntimeConfiguration runtimeConfiguration, List<URL> urls, File folder) {
		// If the folder doesn't exist, just return
		if (!folder.exists() || !folder.isDirectory()) {
			return;
		}

		// Process the jar files in the folder and recurse into any sub-folders
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				addJarUrls(runtimeConfiguration, urls, file);
			} else if (FileSupport.isJarFile(file)) {
				addJarToUrlList(runtimeConfiguration, urls, file);
			}
		}
	}


	/**
	 * Take the given jar file, get the URL for it and add it to the list
	 * @param runtimeConfiguration	The current runtime configuration
	 * @param urls					The list of jar URLs (that will be modified within the method)
	 * @param file					The file currently being processed
	 */
	private static void addJarToUrlList(IRuntimeConfiguration runtimeConfiguration, List<URL> urls, File file) {
		try {
			urls.add(file.toURI().toURL());
		} catch (MalformedURLException e) {
			// A jar whose URL cannot be formed is logged and skipped; the remaining jars are still
			// added.
			runtimeConfiguration.getTestLogger().warning("MalformedURLException while adding JAR file to Test Project Lib class loader.  File: " + file.getAbsolutePath() + ", cause: " + MessageSupport.getExceptionClassesAndMessages(e));
		}
	}

}
