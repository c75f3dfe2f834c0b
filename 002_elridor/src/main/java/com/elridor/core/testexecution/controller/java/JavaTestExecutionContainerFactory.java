/*
 * Builds test execution containers for a plugin descriptor. create copies the UI runtime
 * configuration and the descriptor's parameters, with {token} substitution, into a
 * LocalTestExecutionContainerProxy. It then either marks the proxy as starting in-process or
 * launches a separate JVM and hands the Process to the proxy. createRemoteTec assembles the
 * child's command line from the public @Parameter fields, proxy settings, forwarded system
 * properties, the located Selenium jar and the OSGi bundles. Two reader threads drain the child's
 * stdout and stderr, filtering known noise and mapping level prefixes onto the given logger. The
 * parameter fields are state read on every call, so they must be set before create runs.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerFactory;
import com.elridor.core.testexecution.common.java.PropertyValueImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The optional fields below shape each launched container process; each create call reads them as
 * they stand at that moment.
 */
public class JavaTestExecutionContainerFactory implements ITestExecutionContainerFactory {

	/**
	 * Heap defaults for the child JVM when runMode is null. Each is read once at class load from a
	 * system property, falling back to 25, 40, 32m and 192m.
	 */
	private static final String PLUGIN_METADATA_XXMINHEAPFREERATIO = System.getProperty("com.elridor.plugins.metadata.xxminheapfreeratio", "25");
	private static final String PLUGIN_METADATA_XXMAXHEAPFREERATIO = System.getProperty("com.elridor.plugins.metadata.xxmaxheapfreeratio", "40");
	private static final String PLUGIN_METADATA_XMS                = System.getProperty("com.elridor.plugins.metadata.xms", "32m");
	private static final String PLUGIN_METADATA_XMX                = System.getProperty("com.elridor.plugins.metadata.xmx", "192m");
	
	/**
	 * Lower-case prefix of the core sub-folder searched last for the Selenium jar; folder names
	 * are lower-cased before comparison, so the match ignores case.
	 */
	private static final String SELENIUM_LIB_PREFIX = "com.elridor.core.lib.selenium";

	/**
	 * Java installation root. When empty, the java.home property and then the JAVA_HOME
	 * environment variable are tried; with none of them the bare command java is run.
	 */
	@Parameter(mandatory = false)
	public String javaHome;

	/**
	 * JVM options placed right after the proxy options. Existing -Xms, -Xmx and heap-free-ratio
	 * options may be rewritten, but none are ever added.
	 */
	@Parameter(mandatory = false,
			itemName = "vmArg")
	public List<String> vmArgs;

 	/**
 	 * Added after the class path and before the generated -D options, so they still come ahead of
 	 * the main class and reach the JVM rather than the program.
 	 */
 	@Parameter(mandatory = false,
			itemName = "option")
	public List<String> options;

	/**
	 * Entries may carry a mainjar! prefix and a {token} for substitution; relative entries are
	 * resolved against relativePathRoot.
	 */
	@Parameter(mandatory = false,
			itemName = "classPathEntry")
	public List<String> classPathEntries;

	/**
	 * Appended after the main class and the connection port, so they become program arguments of
	 * the child.
	 */
	@Parameter(mandatory = false,
			itemName = "parameter")
	public List<String> parameters;

	/**
	 * Each item has the form NAME=VALUE and is split at the first '='; a missing '=' or nothing
	 * after it gives an empty value.
	 */
	@Parameter(mandatory = false,
			itemName = "environmentVariables")
	public List<String> environmentVariables;

	/**
	 * When empty, the child inherits this process's working directory.
	 */
	@Parameter(mandatory = false)
	public String workingDirectory;

	/**
	 * Only the exact text "true" selects in-process mode; any other value, including null,
	 * launches a child process.
	 */
	@Parameter(mandatory = false,
			remarks = "Used to prevent spawning of the Remote TEC for testing.")
	public String provarTestLocal = null; 

	/**
	 * Returns a bundle file name, not a path. It gives the exact name if that entry exists in the
	 * plugins folder, otherwise the first listed entry named bundleName_ followed by a suffix
	 * (foo_x.jar for foo), otherwise bundleName itself after logging. With several matching
	 * entries, the winner depends on directory listing order.
	 */
	private static String findProvarBundle(String provarCoreLoc, String bundleName) {
		File pluginsFolder = new File(provarCoreLoc);
		if (!pluginsFolder.exists()) {
			System.err.println("SEVERE: Provar Plugins folder doesn't exist.  bundleName: "+bundleName+", provarCoreLoc: "+provarCoreLoc);
			return bundleName;
		}

		// Check for a single bundle with exactly the specified name
		File bundleFile = new File(pluginsFolder, bundleName);
		if (bundleFile.exists()) {
			System.out.println("Located Provar bundle.  bundleName: "+bundleName+", file: "+bundleFile.getAbsolutePath());
			return bundleName;
		}

		for (File childFile : pluginsFolder.listFiles()) {
			if (childFile.getName().startsWith(bundleName+"_")) {
				System.out.println("Located Provar bundle.  bundleName: "+bundleName+", file: "+childFile.getAbsolutePath());
				return childFile.getName();
			}
		}

		System.out.println("WARN: Failed to find Provar bundle.  bundleName: "+bundleName+", provarCoreLoc: "
				+               provarCoreLoc);
		return bundleName;
	}

	/**
	 * Everything runs inside one try block, so any failure while resolving paths, injecting
	 * parameters or starting the process is rethrown as a TestError carrying the collected
	 * exception messages.
	 */
	@Override
	public ITestExecutionContainer create(
			ITestExecutionContainerDescriptor forDescriptor,
			final Logger tecLogger,
			String relativePathRoot,
			IPluginPathProvider pluginPathProvider,
			String testArtifactsPath,
			RunMode runMode,
			IUiRuntimeConfiguration rc) {
		
		tecLogger.fine(new StringBuilder(256)
			.append("Creating Plugin Container (TEC) for plugin.  Plugin: ").append(forDescriptor.getName())
			.append(", relativePathRoot: ").append(relativePathRoot)
			.append(", coreJarPath: ").append(rc.getCoreBundlePath())
			.append(", testProjectPath: ").append(rc.getTestProjectPath())
			.append(", testArtifactsPath: ").append(testArtifactsPath)
			.append(", chromeExecutablePath: ").append(rc.getChromeExecutablePath())
			.toString());

		try {
			// Resolved first because the value is both stored on the proxy and used for the
			// {seleniumJar} token in parameters and class path entries; it is null when no jar is
			// found.
			String seleniumLibPath = deriveSeleniumJarPath(rc.getTestProjectPath(), rc.getCoreBundlePath());
			tecLogger.info(new StringBuilder(256).append("seleniumLibPath: ").append(seleniumLibPath).toString());

			LocalTestExecutionContainerProxy tecProxy = new LocalTestExecutionContainerProxy(forDescriptor, tecLogger);
			tecProxy.setCoreBundlePath(rc.getCoreBundlePath());
			tecProxy.setTestProjectPath(rc.getTestProjectPath());
			tecProxy.setTestProjectCachePath(rc.getTestProjectCachePath());
			tecProxy.setTestArtifactsPath(testArtifactsPath);
			tecProxy.setChromeExecutablePath(rc.getChromeExecutablePath());
			tecProxy.setSeleniumLibPath(seleniumLibPath);
			tecProxy.setWebBrowserConfiguration(rc.getSelectedBrowserConfiguration());
			tecProxy.setRunMode(runMode);
			tecProxy.setChromeExtensionPath(rc.getChromeExtensionPath());
			tecProxy.setChromeExtensionConnectUrl(rc.getChromeExtensionConnectUrl());
			tecProxy.setUiTimeouts(
				rc.getPageLoadTimeoutMs(), rc.getScriptTimeoutMs(), rc.getDefaultWaitTimeoutMs());
			tecProxy.setRunTimeConfigurationProperties(rc.getRunTimeConfigurationProperties());

			// Only String values go through token substitution; other values are wrapped
			// unchanged. A null parameter list from the descriptor leaves this list empty.
			List<IPropertyValue<String>> tecParams = new ArrayList<IPropertyValue<String>>();
			if (forDescriptor.getTestExecutionContainerParameters() != null) {
				for (IPropertyValue<?> tecParam : forDescriptor.getTestExecutionContainerParameters()) {
					Object value = tecParam.getValue();
					if (value instanceof String) {
						value = doSubstitutions(tecLogger, (String)value, rc.getTestProjectPath(), rc.getCoreBundlePath(), pluginPathProvider, seleniumLibPath);
					}
					IPropertyValue<String> pv = new PropertyValueImpl(tecParam.getPropertyName(), value);
					tecParams.add(pv);
				}
			}
			// Injection happens before any process is launched, so the proxy carries the
			// descriptor's parameters in both modes.
			TypeSupport.injectParameters(tecProxy, tecParams);

			Process process = null;
			// In local mode no process is created; the proxy is only marked as starting.
			if (StringSupport.equals(provarTestLocal, "true")) {
				tecProxy.setStatus(ITestExecutionContainer.Status.testStarting);
			} else {
				process = createRemoteTec(
						tecProxy,
						forDescriptor,
						tecLogger,
						relativePathRoot,
						rc.getCoreBundlePath(),
						pluginPathProvider,
						rc.getTestProjectPath(),
						rc.getTestProjectCachePath(),
						testArtifactsPath,
						seleniumLibPath,
						runMode);
					// The process reaches the proxy only after createRemoteTec has started it and
					// attached both stream readers.
					tecProxy.start(process);
			}

			return tecProxy;
		}
		catch (Exception ex) {
			throw new TestError(ex, this, "create", "newInstance", "Failed to create instance of Test Execution Container implementation.  " +
					"command: {1}, messages: {2}.",
					javaHome,
					MessageSupport.getExceptionMessages(ex));
		}
	}

    /**
	 * Finds a jar beginning with 'selenium' in the test project's /lib folder, or <br>
	 * in the core folder, or <br>
	 * in the first sub-directory of the core folder that begins with 'com.elridor.core.lib.selenium'.
     * @param testProjectPath
     * @param coreJarPath
     * @return String
     */
    private String deriveSeleniumJarPath(String testProjectPath, String coreJarPath) {
    	// Search order is the project lib folder, then the core folder, then the first core
    	// sub-folder with the Selenium prefix. Each later stage runs only while nothing has been
    	// found. Names match case-insensitively, so Selenium-Server.JAR qualifies.
    	File testProjectLibDirectory = new File(testProjectPath, "lib");
    	File seleniumJarFile = null;
    	if (testProjectLibDirectory.exists() || testProjectLibDirectory.isDirectory()) {
			// Every match replaces the previous one, so with several selenium*.jar files the last
			// one in listing order wins.
			for (File testProjectLibFile : testProjectLibDirectory.listFiles()) {
				if (testProjectLibFile.isFile() && testProjectLibFile.getName().toLowerCase().startsWith("selenium") && testProjectLibFile.getName().toLowerCase().endsWith(".jar")) {
					seleniumJarFile = testProjectLibFile;
				}
			}    		
    	}

    	File coreJarDirectory = new File(coreJarPath);
		// A core path whose name contains "com.elridor." is treated as a bundle, and its parent
		// folder is searched instead.
		if (coreJarDirectory.getName().contains("com.elridor.")) {
			coreJarDirectory = coreJarDirectory.getParentFile();
		}
    	// Runs only when the project gave no jar; here too the last match in listing order is
    	// kept.
    	if (seleniumJarFile == null && coreJarDirectory.exists()) {
    		for (File coreJarFile : coreJarDirectory.listFiles()) {
				if (coreJarFile.isFile() && coreJarFile.getName().toLowerCase().startsWith("selenium") && coreJarFile.getName().toLowerCase().endsWith(".jar")) {
					seleniumJarFile = coreJarFile;
				}
    		}
    	}

    	if (seleniumJarFile == null && coreJarDirectory.exists()) {
    		nextFolder:
    		for (File seleniumLibDirectory : coreJarDirectory.listFiles()) {
    			if (seleniumLibDirectory.isDirectory()
    					&&
    					seleniumLibDirectory.getName().toLowerCase().startsWith(SELENIUM_LIB_PREFIX)) {
    				// Unlike the two scans above, the first matching jar ends the whole search.
    				for (File coreJarFile : seleniumLibDirectory.listFiles()) {
    					if (coreJarFile.isFile() && coreJarFile.getName().toLowerCase().startsWith("selenium") && coreJarFile.getName().toLowerCase().endsWith(".jar")) {
    						seleniumJarFile = coreJarFile;
    						break nextFolder;
    					}
    				}
    				// Only the first matching directory is searched
    				break nextFolder;
    			}
    		}
    	}

    	// Null tells callers that no jar was found; a {seleniumJar} token is then left
    	// unsubstituted.
    	if (seleniumJarFile == null) {
    		return null;
    	}
    	String result = seleniumJarFile.getAbsolutePath();
    	if (seleniumJarFile.isDirectory() && !result.endsWith("/") && !result.endsWith("\\")) {
        	result += '/';
    	}
		return result;
	}

	/**
	 * The resulting options are appended right after the java executable, ahead of every other
	 * option. java.net.useSystemProxies is always copied from this JVM's value.
	 */
	private void setProxySettings(List<String> commandList) {
    	List<String> proxyCommandList = new ArrayList<String>();
      	proxyCommandList.add("-Djava.net.useSystemProxies=" + System.getProperty("java.net.useSystemProxies"));
      	String httpProxyHost = StringSupport.firstNotNullOrEmpty(System.getProperty("com.elridor.proxy.host"), System.getProperty("http.proxyHost"));
      	String httpProxyPort = StringSupport.firstNotNullOrEmpty(System.getProperty("com.elridor.proxy.port"), System.getProperty("http.proxyPort"));
      	// The proxy port is forwarded only together with a non-empty host. The com.elridor.*
      	// property wins over the standard http.* property.
      	if (!StringUtils.isEmpty(httpProxyHost)) {
      		proxyCommandList.add("-Dcom.provar.proxy.host=" + httpProxyHost); 
      		proxyCommandList.add("-Dcom.provar.proxy.port=" + httpProxyPort); 
      	}
      	// User and password are forwarded only when the user property is set, and the password
      	// travels with it.
      	if (System.getProperty("com.elridor.proxy.user") != null) {
          	proxyCommandList.add("-Dcom.provar.proxy.user=" + System.getProperty("com.elridor.proxy.user")); 
          	proxyCommandList.add("-Dcom.provar.proxy.password=" + System.getProperty("com.elridor.proxy.password"));
      	}
      	
      	commandList.addAll(proxyCommandList);
    }

	/**
	 * Create the Remote TEC (OSGi -based process)
	 *
	 * @throws Exception
	 * */
	@SuppressWarnings("resource")
	private Process createRemoteTec(
			final LocalTestExecutionContainerProxy tecProxy,
			final ITestExecutionContainerDescriptor forDescriptor,
			final Logger tecLogger,
			String relativePathRoot,
			String coreJarPath,
			IPluginPathProvider pluginPathProvider,
			String testProjectPath,
			String testProjectCachePath,
			String testArtifactsPath,
			String seleniumLibPath,
			RunMode runMode) throws Exception {

		// Order matters here. Everything before the main class name is a JVM option and everything
		// after it is a program argument, so the list is built strictly in that sequence.
		List<String> commandList = new ArrayList<String>();

		String javaExecutable = javaHome;
		if (StringUtils.isEmpty(javaExecutable)) {
			javaExecutable = System.getProperty("java.home");
		}
		if (StringUtils.isEmpty(javaExecutable)) {
			javaExecutable = System.getenv("JAVA_HOME");
		}
		// Example: /opt/jdk gives /opt/jdk/bin/java, and /opt/jdk/ gives the same result without a
		// doubled separator.
		if (!StringUtils.isEmpty(javaExecutable)) {
			if (!javaExecutable.endsWith(File.separator)) {
				javaExecutable += File.separator;
			}
			javaExecutable += "bin"+File.separator+"java";
		} else {
			javaExecutable = "java";
		}
		commandList.add(javaExecutable);
		tecLogger.info("Java: "+javaExecutable+", javaHome: "+javaHome);

		setProxySettings(commandList);

		if (!CollectionSupport.isNullOrEmpty(vmArgs)) {
			for (String vmArg : vmArgs) {
				// With runMode null the class-level default always replaces the value. Otherwise a
				// non-empty per-plugin property com.elridor.plugins.<name>.xms wins, and failing
				// that the given argument stays.
				if (vmArg.startsWith("-Xms")) {
					if(runMode==null){
						vmArg = "-Xms"+PLUGIN_METADATA_XMS;
					}
					else {
						String xms = System.getProperty("com.elridor.plugins."+forDescriptor.getName()+".xms");
						if(!StringUtils.isEmpty(xms)){
							vmArg = "-Xms"+xms;
						}
					}
				}

				// Example: for plugin web with runMode set, com.elridor.plugins.web.xmx=1g turns
				// -Xmx512m into -Xmx1g; with runMode null it becomes -Xmx192m under the default.
				if (vmArg.startsWith("-Xmx")) {
					if(runMode==null){
						vmArg = "-Xmx"+PLUGIN_METADATA_XMX;
					}else {
						String xmx = System.getProperty("com.elridor.plugins."+forDescriptor.getName()+".xmx");
						if(!StringUtils.isEmpty(xmx)){
							vmArg = "-Xmx"+xmx;
						}
					}
				}

				// The ratio options follow the same rule, with only the text after '=' replaced;
				// -XX:MinHeapFreeRatio=10 becomes -XX:MinHeapFreeRatio=25 with runMode null and
				// default properties.
				if (vmArg.startsWith("-XX:MinHeapFreeRatio=")) {
					if(runMode==null){
						vmArg = "-XX:MinHeapFreeRatio="+PLUGIN_METADATA_XXMINHEAPFREERATIO;
					}else {
							String minHeapFreeRatio = System.getProperty("com.elridor.plugins."+forDescriptor.getName()+".xxminheapfreeratio");
							if(!StringUtils.isEmpty(minHeapFreeRatio)){
							vmArg = "-XX:MinHeapFreeRatio="+minHeapFreeRatio;
						}
					}
				}

				if (vmArg.startsWith("-XX:MaxHeapFreeRatio=")) {
					if(runMode==null){
						vmArg = "-XX:MaxHeapFreeRatio="+PLUGIN_METADATA_XXMAXHEAPFREERATIO;
					}else {
						String maxHeapFreeRatio = System.getProperty("com.elridor.plugins."+forDescriptor.getName()+".xxmaxheapfreeratio");
						if(!StringUtils.isEmpty(maxHeapFreeRatio)){
							vmArg = "-XX:MaxHeapFreeRatio="+maxHeapFreeRatio;
						}
					}
				}
				commandList.add(vmArg);
			}
		}

		StringBuilder classpathBuilder = new StringBuilder();
		String mainJar = null;
		// Classpath for the Plugin
		if (classPathEntries != null) {
			for (String classPathEntry : classPathEntries) {
				tecLogger.fine("Processing Plugin classpath entry.  Plugin: "+forDescriptor.getName()+", entry: "+classPathEntry);
				// The eight-character mainjar! marker is stripped before substitution, so the rest
				// of the entry is handled like any other path.
				if (classPathEntry.startsWith("mainjar!")) {
					classPathEntry = classPathEntry.substring(8);
					mainJar = classPathEntry;
				}
				classPathEntry = doSubstitutions(tecLogger, classPathEntry, testProjectPath, coreJarPath, pluginPathProvider, seleniumLibPath);

				// Relative entries are resolved against relativePathRoot
				if (!(new File(classPathEntry).isAbsolute())) {
					// Example: relativePathRoot /work and entry lib/a.jar give /work/lib/a.jar.
					classPathEntry = new File(relativePathRoot, classPathEntry).getAbsolutePath();
					tecLogger.fine("Qualified non-absolute Plugin classpath entry.  Plugin: "+forDescriptor.getName()
					+", entry: "+classPathEntry);
				}
				// One trailing separator is removed, so /a/lib/ becomes /a/lib; only a single
				// character is trimmed.
				if (classPathEntry.endsWith("/") || classPathEntry.endsWith(File.separator)) {
					classPathEntry = classPathEntry.substring(0, classPathEntry.length() - 1);
				}
				appendToClasspath(tecLogger, classpathBuilder, classPathEntry);
				// When no entry was marked, the first entry processed is recorded as the main jar.
				if(mainJar == null) { 
					mainJar = classPathEntry;
				}
			}
		}

		// The plugins folder is the parent of the gson bundle location
		String provarPluginPath = coreJarPath;
		// Example: a gson bundle at /app/plugins/com.google.gson.jar makes /app/plugins the
		// plugins folder; without a provider the core path is used as given.
		if (pluginPathProvider != null) {
			String coreRuntimePluginPath = pluginPathProvider.getPluginPath("com.google.gson");
			File jarFile = new File(coreRuntimePluginPath);
			provarPluginPath = jarFile.getParent();
		}
		// Bundle entries are appended after the plugin's own entries, so the plugin's classes come
		// first in the class path.
		appendProvarJars(tecLogger, classpathBuilder, coreJarPath, provarPluginPath, pluginPathProvider);

		commandList.add("-cp");
		commandList.add(classpathBuilder.toString());
		tecLogger.info("Plugin classpath.  Plugin: "+forDescriptor.getName()+", class path: "+classpathBuilder);

		if (!CollectionSupport.isNullOrEmpty(options)) {
			commandList.addAll(options);
		}

		// Example: an existing /app/plugins/com.elridor.core.jar becomes /app/plugins; a core path
		// that does not exist is kept as given.
		String provarCorePath = coreJarPath;
		File provarCorePathFile = new File(provarCorePath);
		if (provarCorePathFile.exists()) {
			// The same rule as in deriveSeleniumJarPath applies: a core path whose text contains
			// "com.elridor." is treated as a bundle, and its parent folder is used. Here the path
			// must also exist.
			if (provarCorePath.contains("com.elridor.")) {
				provarCorePath = provarCorePathFile.getParent();
			}
		}

		// Pass the Provar version to the process
		try {
			// A failure here is only logged, and the process still launches without the version
			// option.
			String provarVersion = pluginPathProvider.getPluginVersion("com.elridor.core.testexecution.container");
			commandList.add("-Dprovar.version="+provarVersion);
			tecLogger.info("provar.version.  Plugin: "+forDescriptor.getName()+", provarVersion: "+provarVersion);
		}
		catch(Exception ex){
			tecLogger.severe("Failed to get Provar version.  Cause: "+MessageSupport.getExceptionClassesAndMessages(ex));
		}

		// Rebuilt because provarCorePath may have been replaced by its parent above.
		provarCorePathFile = new File(provarCorePath);

		// On Windows, point the native library path at the bundled SQL Server JDBC resources
		String provarInstallationPath = provarCorePathFile.getParent();
		// Example: core path C:\inst\plugins has parent C:\inst, giving
		// C:\inst\resources\sqljdbc_4.2\win64 on a 64-bit JVM.
		if (provarInstallationPath != null && PlatformSupport.isWindows()) {
			String path = provarInstallationPath;
			path += File.separator+"resources"+File.separator+"sqljdbc_4.2"+File.separator;
			// Only the value 32 selects win32; any other value, including an unset property,
			// selects win64.
			if ("32".equals(System.getProperty("sun.arch.data.model"))) {
				path+="win32";
			} else {
				path+="win64";
			}
			commandList.add("-Djava.library.path="+path);
			tecLogger.info("java.library.path., path: "+path);
		}

		commandList.add("-Dprovar.location.core="+provarCorePath);
		tecLogger.info("provar.location.core.  Plugin: "+forDescriptor.getName()+", path: "+provarCorePath);
		commandList.add("-Dprovar.location.plugins="+provarPluginPath);
		tecLogger.info("provar.location.plugins.  Plugin: "+forDescriptor.getName()+", path: "+provarPluginPath);

		// Example: cache path /cache and plugin web give /cache/configuration/web, so each plugin
		// gets its own OSGi instance area.
		String osgiArea = testProjectCachePath+File.separator+"configuration"+File.separator+forDescriptor.getName();
		commandList.add("-Dplugin.osgi.instance="+osgiArea);
		tecLogger.info("plugin.osgi.instance.  Plugin: "+forDescriptor.getName()+", path: "+osgiArea);

		// The dev.properties file is looked for inside the local container bundle path and is
		// passed on only when it exists.
		String devLocation = pluginPathProvider.getPluginPath("com.elridor.core.testexecution.container.local")+File.separator+"dev.properties";
		File devFile = new File(devLocation);
		if (devFile.exists()) {
			// Passed as a file URL, not as a plain path.
			String devFileUrl = devFile.toURI().toURL().toExternalForm();
			tecLogger.info("osgi.dev.  Plugin: "+forDescriptor.getName()+", devLocation: "+devFileUrl);
			commandList.add("-Dosgi.dev="+devFileUrl);
		}

		// Forward Provar system properties (except UI ones) to the remote TEC
		Properties properties = System.getProperties();
		// Only String key/value pairs are forwarded, and com.elridor.ui.* properties are skipped. A
		// name containing "password" is masked in the log only; the command line carries the real
		// value.
		for (Map.Entry<Object, Object> systemProperty : properties.entrySet()) {
			if (systemProperty.getKey() instanceof String && systemProperty.getValue() instanceof String) {
				String propertyName = (String)systemProperty.getKey();
				// Both the dotted and the underscored prefix are accepted.
				if (propertyName.startsWith("com.elridor.") || propertyName.startsWith("com_elridor_")) {
					if (!propertyName.startsWith("com.elridor.ui.")) {
						commandList.add("-D"+propertyName+"="+systemProperty.getValue());
						Object loggedValue = propertyName.toLowerCase().contains("password") ? "********" : systemProperty.getValue();
						tecLogger.info(propertyName+"  Plugin: "+forDescriptor.getName()+", value: "+loggedValue);
					}
				}
			}
		}

		// Main class of the child; the connection port follows as its first argument, and the
		// configured parameters come after it.
		commandList.add("com.elridor.core.testexecution.container.local.Activator");
		// The port is read from the proxy here, before the proxy's start is called, and is also
		// handed to the child through its environment.
		commandList.add(Integer.toString(tecProxy.getConnectionPort()));

		if (!CollectionSupport.isNullOrEmpty(parameters)) {
			commandList.addAll(parameters);
		}

		String[] commands = commandList.toArray(new String[commandList.size()]);

		ProcessBuilder processBuilder = new ProcessBuilder(commands);
		// The environment starts as a copy of this process's environment, so configured variables
		// add to it or override it.
		Map<String, String> environment = processBuilder.environment();
		if (!CollectionSupport.isNullOrEmpty(environmentVariables)) {
			for (String environmentVariable : environmentVariables) {
				// Example: A=b=c gives name A and value b=c; A= and a bare A both give an empty
				// value.
				int equalsPos = environmentVariable.indexOf('=');
				String name;
				String value;
				if (equalsPos >= 0) {
					name = environmentVariable.substring(0, equalsPos);
					value = equalsPos < environmentVariable.length() - 1 ? environmentVariable.substring(equalsPos + 1) : "";
				}
				else {
					name = environmentVariable;
					value = "";
				}
				environment.put(name, value);
			}
		}
		// Set after the configured variables, so a configured variable with this name is
		// overwritten by the port.
		environment.put("PROVAR_PORT", Integer.toString(tecProxy.getConnectionPort()));

		if (!StringUtils.isEmpty(workingDirectory)) {
			processBuilder.directory(new File(workingDirectory));
		}

		// An IOException from start propagates to create and becomes a TestError there.
		final Process process = processBuilder.start();

    	  // Both streams are drained on their own threads, because a child whose output pipe fills
    	  // up would block. Each thread ends when its stream closes.
    	  Runnable errorReader = new Runnable() {
          	@Override
  			public void run() {
          		filterAndLogFromErrorStreamOfRemoteTec(tecLogger, process.getErrorStream());
          	}
          };

          Thread errorReaderThread = new Thread(errorReader);
          errorReaderThread.setName("TEC "+forDescriptor.getName()+" stderr reader");
          errorReaderThread.start();

          Runnable outputReader = new Runnable() {

          	@Override
  			public void run() {
          		// The stdout reader also gets the proxy, so it can report a debug port back to it.
          		filterAndLogFromInputStreamOfRemoteTec(tecProxy, forDescriptor, tecLogger, process.getInputStream());
          	}
          };

          Thread outputReaderThread = new Thread(outputReader);
          outputReaderThread.setName("TEC "+forDescriptor.getName()+" stdout reader");
          outputReaderThread.start();

          return process;
	}

	/**
	 * Replaces a {token} with a path. projectFolder, coreJars, seleniumJar and bundle:<name> yield
	 * paths with forward slashes, and any other token is looked up as a plugin name as returned.
	 * Example: {projectFolder}/lib/a.jar with project C:\p gives C:/p/lib/a.jar.
	 */
	private String doSubstitutions(Logger tecLogger, String classPathEntry, String testProjectPath, String coreJarPath, IPluginPathProvider pluginPathProvider, String seleniumJarPath) {
		String entry = classPathEntry;
		int openPos = entry.indexOf("{");
		int closePos = entry.indexOf("}");
		// Only the token between the first '{' and the first '}' is looked up, though replaceAll
		// then replaces every occurrence of that same token.
		if (closePos > openPos) {
			String token = entry.substring(openPos+1, closePos);
			String replacement = null;
			if ("projectFolder".equals(token)) {
				replacement = testProjectPath.replace('\\', '/');
			} else if ("coreJars".equals(token)) {
				replacement = coreJarPath.replace('\\', '/');
			} else if ("seleniumJar".equals(token)) {
				replacement = seleniumJarPath == null ? null : seleniumJarPath.replace('\\', '/');
			} else if (token.startsWith("bundle:")) {
				String bundleName = token.substring("bundle:".length());
				replacement = pluginPathProvider.getPluginPath(bundleName);
				replacement = replacement == null ? null : replacement.replace('\\', '/');
			} else if (pluginPathProvider != null) {
				replacement = pluginPathProvider.getPluginPath(token);
			}
			// A null replacement, such as a missing Selenium jar or an unknown bundle, leaves the
			// entry unchanged.
			if (replacement != null) {
				try {
					// In a replaceAll replacement string a backslash is an escape character, which
					// is why paths are converted to forward slashes first. A failure is logged and
					// the entry is kept unchanged.
					entry = entry.replaceAll("\\{"+token+"\\}", replacement);
				} catch (Exception ex) {
					tecLogger.warning("Classpath entry substitution failed.  ClasspathEntry: "+classPathEntry+", token: "+token+", replacement: "+replacement);
				}
			}
		}
		return entry;
	}

	/**
	 * Adds the local container bundle, then its target/classes folder when the bundle is a folder,
	 * then the OSGi framework bundle. A missing bundle or an I/O failure logs a severe message and
	 * returns, leaving the later entries out of the class path.
	 */
	private void appendProvarJars(Logger tecLogger, StringBuilder classpathBuilder, String coreJarPath, String provarPluginPath,
			IPluginPathProvider pluginPathProvider) {
		// Ensure we can append a Provar jar name
		if (!coreJarPath.endsWith(File.separator)) {
			coreJarPath += File.separator;
		}

		String containerLocalPath = pluginPathProvider.getPluginPath("com.elridor.core.testexecution.container.local");
		if (containerLocalPath == null) {
			tecLogger.severe("Unable to find com.elridor.core.testexecution.container.local bundle.");
			return;
		}

		try {
			File containerLocalFile = new File(containerLocalPath);
			appendToClasspath(tecLogger, classpathBuilder, new File(containerLocalPath).getCanonicalPath());
			if (containerLocalFile.isDirectory()) {
				// For a bundle present as a folder, its compiled classes under target/classes are
				// added as well.
				appendToClasspath(tecLogger, classpathBuilder, new File(containerLocalPath, "/target/classes").getCanonicalPath());
			}
		}
		catch (Exception ex) {
			tecLogger.severe("Unable to find com.elridor.core.testexecution.container.local bundle.  Cause: "+MessageSupport.getExceptionClassesAndMessages(ex));
			return;
		}

		try {
			String osgiBundlePath = pluginPathProvider.getPluginPath("org.eclipse.osgi");
			if (osgiBundlePath == null) {
				tecLogger.severe("Unable to find org.eclipse.osgi bundle.");
				return;
			}
			appendToClasspath(tecLogger, classpathBuilder, new File(osgiBundlePath).getCanonicalPath());
		}
		catch (IOException ex) {
			tecLogger.severe("Unable to find org.eclipse.osgi bundle.  Cause: "+MessageSupport.getExceptionClassesAndMessages(ex));
			return;
		}
	}

	/**
	 * Entries are joined with the platform path separator, ':' on Unix-like systems and ';' on
	 * Windows, with none before the first entry.
	 */
	private void appendToClasspath(Logger tecLogger, StringBuilder classpathBuilder, String classpathEntry) {
		tecLogger.info("Appending classpath entry: "+classpathEntry);
		if (classpathBuilder.length() > 0) {
			classpathBuilder.append(File.pathSeparatorChar);
		}
		classpathBuilder.append(classpathEntry);
	}

	/**
	 * Each line is checked against the known patterns in order, and the first match decides. Lines
	 * matching none are logged as severe, except the MSEdgeDriver untested-version line, which is
	 * logged as a warning.
	 */
	private void filterAndLogFromErrorStreamOfRemoteTec(Logger tecLogger, InputStream errorStream) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
		// Known noise from drivers and libraries is dropped; everything else is logged,
		// mostly as severe.
		try {
			// Setting line to null only marks a line as dropped, because the loop update reads the
			// next line before the null check. The loop ends when the child closes stderr.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.startsWith("Starting ChromeDriver")) {
					line = null;
				} else if (line.contains("SeleniumWatchDog")) {
					line = null;
				} else if (line.startsWith("Only local connections are allowed")) {
					line = null;
				} else if (line.startsWith("[INFO  - ")) {
					line = null;
				} else if (line.contains("Unable to receive message from renderer")) {
					// Known ChromeDriver message, logged as info only
					tecLogger.info("**** ChromeDriver workaround for 'Unable to receive message from renderer' ****.  Message: "+line);
					line = null;
				} else if (line.contains("Timed out receiving message from renderer")) {
					tecLogger.info("**** ChromeDriver workaround for 'Timed out receiving message from renderer' ****.  Message: "+line);
					line = null;
				} else if (line.contains("bind() returned an error: Only one usage of each socket address (protocol/network address/port) is normally permitted.")) {
					tecLogger.info("**** ChromeDriver workaround for 'bind() returned an error' ****.  Message: "+line);
					line = null;
				} else if (line.startsWith("WARN  Invalid cookie header:")) {
					line = null;
				} else if (line.contains("Vector smash protection is enabled.")) {
					line = null;
				} else if (line.contains("INFO  Document is encrypted")) {
					line = null;
				} else if (line.contains("log4j:WARN ")) {
					line = null;
				} else if (line.contains("[WARNING]: Failed to evaluate expression while dialog was open")) {
					line = null;
				} else if (line.contains("Please protect ports used by ChromeDriver")) {
             		line = null;
             	} else if (line.contains("SLF4J:")) {
             		line = null;
             	} else if (line.contains("org.openqa.selenium.remote.ProtocolHandshake createSession")) {
                	line = null;
                } else if (line.contains("Detected dialect: W3C")) {
                	line = null;
                } else if (line.contains("Detected dialect: OSS")) {
                	line = null;
                } else if (line.startsWith("[GFX1]: Potential driver version mismatch ignored due to missing ")) {
                	line = null;
                } else if (line.startsWith("JavaScript warning: https://") && line.trim().endsWith("unreachable code after return statement")) {
                	line = null;
                } else if (line.contains("geckodriver::marionette") ||
                	   line.contains("addons.manager") ||
                	   line.contains("addons.xpi") ||
                	   line.contains("addons.productaddons") ||
                	   line.contains("DeferredSave.extensions.json") ||
                	   (line.contains("geckodriver") && line.contains("INFO")) ||
	               	   (line.contains("Marionette") && line.contains("INFO")) ||
	               	   (line.contains("Marionette") && line.contains("WARN")) ||
	               	   (line.contains("Marionette") && line.contains("DEBUG")) ||
	               	   line.contains("Blocklist::_loadBlocklistFromFile")) {
	               	// Firefox / geckodriver trace output
	               	line = null;
                } else if (line.contains("WARNING: pipe error")) {
                	line = null;
                } else if (line.contains("org.openqa.selenium.remote.ErrorCodes toStatus")) {
                	line = null;
                } else if (line.contains("INFO: HTTP Status: '404' -> incorrect JSON status mapping for ")) {
            		line = null;
                } else if (!line.contains("[WARNING]: Timed out connecting to Chrome, retrying...") &&
                		   !line.contains("bind() returned an error, errno=") &&
                		   !line.contains("bind() failed: Cannot assign requested address") &&
                		   !line.contains("This version of ChromeDriver has not been tested with Chrome version") &&
                		   !line.contains("[WARNING]: FromSockAddr failed on netmask") &&
                		   !line.contains("Please see https://chromedriver.chromium.org/security-considerations for suggestions on keeping ChromeDriver safe") &&
                		   !line.contains("ChromeDriver was started successfully") &&
                		   !line.contains("Deprecated chrome option is ignored: useAutomationExtension") &&
                		   !line.contains("Starting MSEdgeDriver") &&
                		   !line.contains("MSEdgeDriver was started successfully") &&
                		   !line.contains("Please see https://chromedriver.chromium.org/security-considerations for suggestions on keeping MSEdgeDriver safe")) {
                	// Reached only when the line contains none of the texts in the condition
                	// above; lines containing any of them are dropped without logging.
                	if (line.contains("This version of MSEdgeDriver has not been tested with MSEdge version")) {
                		tecLogger.warning(line);
                	} else {
                		tecLogger.severe(line);
                	}
                }
			}
		}
		catch (IOException ex) {
			// A read error ends this reader and is logged only at info level.
			tecLogger.info("Error logger disconnected.  Reason: "+ex.getMessage());
		}
	}

	/**
	 * Lines starting with FINE: or SEVERE: are logged at that level with the prefix removed. The
	 * debug-agent listening line is echoed to stdout and its port is passed to the proxy. All
	 * other lines are logged as info.
	 */
	private void filterAndLogFromInputStreamOfRemoteTec(final LocalTestExecutionContainerProxy tecProxy, final ITestExecutionContainerDescriptor forDescriptor, final Logger tecLogger, InputStream processInputStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(processInputStream));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Map level prefixes written by the remote TEC onto the logger
				if (line.startsWith("FINE: ")) {
					tecLogger.fine(line.substring("FINE: ".length()));
				}
				else if (line.startsWith("SEVERE: ")) {
					tecLogger.severe(line.substring("SEVERE: ".length()));
				}
				else if (line.startsWith("Listening for transport dt_socket")) {
					tecLogger.info(line+" ("+forDescriptor.getName()+')');
					System.out.println(line+" ("+forDescriptor.getName()+')');
					try {
						// Example: "Listening for transport dt_socket at address: 8000" gives
						// 8000. A line with no colon after its first character gives port 0, and a
						// non-numeric tail is caught and logged as a warning.
						int lastColonPos = line.lastIndexOf(':');
						int portNumber = lastColonPos > 0 ? Integer.parseInt(line.substring(lastColonPos+1).trim()) : 0;
						tecProxy.setDebugPort(portNumber);
					}
					catch (Throwable t) {
						tecLogger.warning("Failed to extract debug port.  line: "+line+", cause: "+MessageSupport.getExceptionClassesAndMessages(t));
					}
				} else {
					tecLogger.info(line);
				}
			}
		}
		catch (IOException ex) {
			// The reader stops when the child closes stdout or a read fails; a failure is only
			// logged at info level.
			tecLogger.info("Output logger disconnected.  Reason: "+ex.getMessage());
		}
	}
}
