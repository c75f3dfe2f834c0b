package com.elridor.core.testexecution.controller.java;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for {@link InMemoryTestExecutionContainerFactory}.
 */
public class InMemoryClassLoader extends URLClassLoader {
	/**
	 * Create the class loader.
	 * 
	 * @param classPathEntries URL's of the class path entries.
	 * @param parent           The parent class loader.
	 */
	public InMemoryClassLoader(URL[] classPathEntries, ClassLoader parent) {
		// As with URLClassLoader, lookups go to the parent first, then to these entries.
		super(classPathEntries, parent);
	}
}
