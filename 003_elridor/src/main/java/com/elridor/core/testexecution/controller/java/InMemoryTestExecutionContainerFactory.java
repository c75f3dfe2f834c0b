/*
 * Loads a test execution container class by name and returns a configured instance of it. If class
 * path entries are set, the class comes from a new URL class loader built from them; otherwise it
 * comes from the factory's own loader. The new instance gets project paths, run mode, browser
 * settings, the loader, the descriptor's parameters and the logger. A loader this method created
 * is closed again if any step fails before the instance is returned.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

/**
 * Factory for test execution container instances.
 */
public class InMemoryTestExecutionContainerFactory implements ITestExecutionContainerFactory {
	/**
	 * The fully qualified name of the implementation class.
	 */
	@Parameter(mandatory = true)
	public String className;

	/**
	 * Relative, absolute and URL's of parent directories and jar files.
	 */
	@Parameter(itemName = "classPathEntry")
	public List<String> classPathEntries;

	@Override
	public ITestExecutionContainer create(ITestExecutionContainerDescriptor forDescriptor, Logger tecLogger, String relativePathRoot,
			IPluginPathProvider pluginPathProvider, String testArtifactsPath, RunMode runMode, IUiRuntimeConfiguration rc) {
		// className is a mandatory parameter, but this assertion runs only when assertions are
		// enabled.
		assert className != null;
		ClassLoader classLoader = getClass().getClassLoader();
		// Stays false until the container is fully configured; the finally block reads it to
		// decide whether to close the loader, so a failure in any later step also closes it.
		boolean created = false;
		try {
			if (!CollectionSupport.isNullOrEmpty(classPathEntries)) {
				URL[] urls = new URL[classPathEntries.size()];
				int i = 0;
				for (String classPathEntry : classPathEntries) {
					// Support relative paths as well as absolute paths and URLs.
					if (!(new File(classPathEntry).isAbsolute())) {
						// A relative entry is resolved against relativePathRoot, e.g.
						// "lib/tec.jar" with root "/proj" becomes "/proj/lib/tec.jar"; absolute
						// paths are kept as given.
						classPathEntry = new File(relativePathRoot, classPathEntry).getAbsolutePath();
					}
					urls[i++] = StringSupport.toURL(classPathEntry);
				}
				// Its parent is the factory's own loader, so classes shared with the factory are
				// still found through normal parent delegation.
				classLoader = new InMemoryClassLoader(urls, classLoader);
			}
			Class<?> tecClass = classLoader.loadClass(className);
			Object tecObject = tecClass.newInstance();
			// Checked before the cast so a wrong class yields a message naming className instead
			// of a ClassCastException.
			if (!(tecObject instanceof ITestExecutionContainer)) {
				throw new TestError(this, "create", "instanceof",
						"The Test Execution Container implementation does not implement ITestExecutionContainer.  className: {1}.", className);
			}
			ITestExecutionContainer tec = (ITestExecutionContainer) tecObject;
			tec.setTestProjectPath(rc.getTestProjectPath());
			tec.setTestProjectCachePath(rc.getTestProjectCachePath());
			tec.setTestArtifactsPath(testArtifactsPath);
			tec.setWebBrowserConfiguration(rc.getSelectedBrowserConfiguration());
			tec.setRunMode(runMode);
			tec.setChromeExtensionPath(rc.getChromeExtensionPath());
			tec.setChromeExtensionConnectUrl(rc.getChromeExtensionConnectUrl());
			// The container receives the loader it was loaded from, so it can load further classes
			// from the same entries.
			tec.setClassLoader(classLoader);
			TypeSupport.injectParameters(tec, forDescriptor.getTestExecutionContainerParameters());
			tec.setTecLogger(tecLogger);
			// Set just before returning so the finally block leaves the loader open for the
			// returned container.
			created = true;
			return tec;
		} catch (ClassNotFoundException ex) {
			// Listed before the generic catch because ClassNotFoundException is also an Exception.
			throw new TestError(ex, this, "create", "Class.forName",
					"Failed to load in-memory Test Execution Container implementation.  className: {1}.", className);
		} catch (Exception ex) {
			throw new TestError(ex, this, "create", "newInstance",
					"Failed to create instance of Test Execution Container implementation.  className: {1}, messages: {2}.", className,
					MessageSupport.getExceptionMessages(ex));
		} finally {
			if (!created) {
				closeCreatedLoader(classLoader);
			}
		}
	}

	private void closeCreatedLoader(ClassLoader loader) {
		// Closes only a loader this method created and never the factory's own loader.
		if (loader != getClass().getClassLoader() && loader instanceof Closeable) {
			try {
				((Closeable) loader).close();
			} catch (IOException ignored) {
				// The original failure is reported instead.
			}
		}
	}
}
