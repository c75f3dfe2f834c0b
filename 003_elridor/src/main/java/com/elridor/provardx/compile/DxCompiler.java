/*
 * Compiles every .java file under the test project's src folder into its bin folder with the
 * platform javac. doOperation runs the steps in order: find src, which must exist; create and
 * empty bin; build the classpath; then compile. The classpath comes from the required core plugin
 * folders, every jar under the project's lib tree and one Selenium jar. The context supplies the
 * project path, core bundle path and log level. Any failure, including a false compile result, is
 * logged as a failed task and not rethrown.
 */
package com.elridor.provardx.compile;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.VersionSupport;
import com.elridor.provardx.DxCommand;
import com.elridor.provardx.DxCommandContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

public class DxCompiler implements DxCommand {

	private static final Logger logger = Logger.getLogger(DxCompiler.class.getName());
	/**
	 * Lower-case name prefix of plugin folders that may hold a Selenium jar; it is compared
	 * against lower-cased folder names.
	 */
	private static final String SELENIUM_LIB_PREFIX = "com.elridor.core.lib.selenium";
	private String srcPath = null;
	private String destPath = null;
	/**
	 * Every entry passed to appendClasspath, in order; addClassPathEntries reads it. Nothing
	 * clears it, so a second doOperation on one instance appends again.
	 */
	private List<String> jarPaths = new ArrayList<String>();
	private DxCommandContext context;

	@Override
	public void doOperation(DxCommandContext context) {
		this.context = context;
		// Attaches the shared file handler to this class's logger, so compiler messages also reach
		// the provardx log.
		this.context.getLoggingService().configureLogger(logger, this.context.getDxProperties().getProvarHome());
		try {
			logger.log(this.context.getLogLevel(), "Starting provardx compiler task.");
			logger.log(this.context.getLogLevel(), "---------------------------------");
			resolveSrcDir();
			resolveDestDir();
			startCompiler(constructClasspath());
			logger.log(this.context.getLogLevel(), "Compile task finished sucessfully.");
		} catch (Exception e) {
			logger.severe(new StringBuilder().append("Compilation task failed.")
					.append(" cause: ").append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
	}

	/**
	 * Sets srcPath to projectPath/src and fails the task when that path does not exist.
	 */
	private void resolveSrcDir() throws Exception {
		File srcDir = new File(context.getDxProperties().getProjectPath(),"src");
		if (!srcDir.exists()) {
			throw new Exception("Failed to resolve source directory.");
		} else {
			srcPath = srcDir.getAbsolutePath();
			logger.log(context.getLogLevel(), new StringBuilder().append("Resolved source directory. ").append(srcPath).toString());
		}
	}

	private void resolveDestDir() {
		File binDir = new File(context.getDxProperties().getProjectPath(), "bin");
		if (!binDir.exists()) {
			// mkdir creates only bin itself, not any missing parent folders.
			binDir.mkdir();
		}
		try {
			logger.log(context.getLogLevel(), new StringBuilder().append("Bin directory. ").append(binDir.getAbsolutePath()).toString());
			// Removes output from earlier builds so deleted sources leave no stale classes; a
			// failure here is only a warning and compilation goes on.
			FileUtils.cleanDirectory(binDir);
		} catch (IOException e) {
			logger.warning(new StringBuilder().append("Failed to clean bin directory. cause: ")
					.append(MessageSupport.getExceptionClassesAndMessages(e)).toString());
		}
		destPath = binDir.getAbsolutePath();
	}

	private void startCompiler(String cp) {

		// Null when the running Java has no compiler; the NullPointerException that follows is
		// logged by doOperation's catch.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

		// A null diagnostic listener and locale take the defaults; sources are read as UTF-8.
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null,
				StandardCharsets.UTF_8);
		List<File> srcFileList = new ArrayList<File>();
		final File directory = new File(srcPath);
		// Collects every .java file under src.
		getSourceFiles(directory, srcFileList);
		logger.log(context.getLogLevel(),
				new StringBuilder().append("Total ").append(srcFileList.size()).append(" source files found. Compiling to ").append(destPath).toString());
		for (int i = 0; i < srcFileList.size(); i++) {
			logger.log(context.getLogLevel(), new StringBuilder().append("Compiling :: ").append(srcFileList.get(i)).toString());
		}
		List<String> options = new ArrayList<String>();
		options.add("-d");
		options.add(destPath);
		// Together these match javac -d bin -classpath cp followed by the source files.
		options.addAll(Arrays.asList(new String[] { "-classpath", cp }));
		File[] srcFiles = new File[srcFileList.size()];
		Iterable<? extends JavaFileObject> fileObjects = fileManager
				.getJavaFileObjects(srcFileList.toArray(srcFiles));
		// A null Writer sends extra compiler output to System.err, and no annotation-processing
		// classes are named.
		JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, null, options, null, fileObjects);
		// A false result is thrown after the file manager is closed, so doOperation reports the
		// task as failed.
		boolean status = task.call();
		try {
			fileManager.close();
		} catch (IOException e) {
			logger.log(context.getLogLevel(), "Compilation Failed.");
		}
		// Checked only after close, so the file manager is released whether or not compilation
		// succeeded.
		if (!status) {
			throw new IllegalStateException("Compilation Failed.");
		}
	}

	/**
	 * Depth-first walk; listFiles gives null for a non-directory or an I/O error, which ends that
	 * branch quietly.
	 */
	private void getSourceFiles(final File src, List<File> files) {
		final File[] list = src.listFiles();
		if (list == null) {
			return;
		}
		for (final File file : list) {
			if (file.isDirectory()) {
				getSourceFiles(file, files);
			} else if (file.getName().endsWith(".java")) {
				files.add(file);
			}
		}
	}

	/**
	 * Classpath order is core plugins, then lib jars, then the Selenium entry, and javac searches
	 * in that order; on Unix two entries a and b join as a:b.
	 */
	private String constructClasspath() throws Exception {
		String[] coreJars = new String[] { "com.elridor.core.testapi_",
				"com.elridor.core.model.base_", "com.elridor.core.model.ui_",
				"com.elridor.testrunner_", "com.elridor.plugins.sf.apis_" };

		StringBuilder classpathBuilder = buildCoreJarToClasspath(coreJars);
		// This local list shadows the field; the entries still reach the field through
		// appendClasspath.
		List<String> jarPaths = new ArrayList<String>();
		findJarPaths(new File(context.getDxProperties().getProjectPath(), "lib"), jarPaths);
		for (String jarPath : jarPaths) {
			appendClasspath(classpathBuilder, jarPath);
		}

		String seleniumFolder = deriveSeleniumJarPath(context.getDxProperties().getProjectPath(),
				context.getCoreBundlePath());
		if (seleniumFolder != null) {
			appendClasspath(classpathBuilder, seleniumFolder);
		}
		return classpathBuilder.toString();
    }
    
    /**
     * Adds each collected classpath entry to the system class loader by calling URLClassLoader's
     * protected addURL through reflection. It needs constructClasspath to have filled jarPaths
     * first, and the cast throws ClassCastException unless the system class loader is a
     * URLClassLoader.
     */
    public void addClassPathEntries()throws Exception{
    	if (!jarPaths.isEmpty()) {
			// Get the system classloader
			URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
			Class<URLClassLoader> urlClass = URLClassLoader.class;

			// Get the protected addURL method from the parent URLClassLoader class
			Method method = urlClass.getDeclaredMethod("addURL", new Class[] { URL.class });

			// Run protected addURL from urlClassLoader
			method.setAccessible(true);
			for (String s : jarPaths) {
				File f = new File(s);
				URI u = f.toURI();
				logger.log(context.getLogLevel(), new StringBuilder().append("Added jar to classpath. ").append(s).toString());
				method.invoke(urlClassLoader, u.toURL());
			}
		}
    }

    /**
     * Returns the absolute path of one Selenium jar, or null. It searches for selenium*.jar
     * directly in the project's lib folder, then directly in the core bundle folder, then inside
     * core plugin folders named with SELENIUM_LIB_PREFIX and no '-'. Names match
     * case-insensitively, and in the first two stages the last match in listing order wins.
     */
    private static String deriveSeleniumJarPath (String testProjectPath, String coreJarPath) {
		File testProjectLibDirectory = new File(testProjectPath, "lib");

		File testProjectLibFile;
		File seleniumJarFile = null;
		File coreJarFile;

		if (testProjectLibDirectory.exists() || testProjectLibDirectory.isDirectory()) {
			for (File testProjectLibs : testProjectLibDirectory.listFiles()) {
				testProjectLibFile = testProjectLibs;
				if (testProjectLibFile.isFile() && testProjectLibFile.getName().toLowerCase().startsWith("selenium")
						&& testProjectLibFile.getName().toLowerCase().endsWith(".jar")) {
					seleniumJarFile = testProjectLibFile;
				}
			}

		}
		File coreJarDirectory = new File(coreJarPath);
		if (seleniumJarFile == null && coreJarDirectory.exists()) {
			for (File coreJars : coreJarDirectory.listFiles()) {
				coreJarFile = coreJars;
				if (coreJarFile.isFile() && coreJarFile.getName().toLowerCase().startsWith("selenium")
						&& coreJarFile.getName().toLowerCase().endsWith(".jar")) {
					seleniumJarFile = coreJarFile;
				}
			}
		}

		if (seleniumJarFile == null && coreJarDirectory.exists()) {
			VersionSupport.Version latestVersion = null;

			File seleniumLibDirectory;
			VersionSupport.Version version;
			// A later folder replaces the choice unless it is older than latestVersion. When
			// VersionSupport orders 3.141.0 after 2.53.1, listing _2.53.1 then _3.141.0 picks
			// 3.141.0, and the reverse listing skips 2.53.1.
			for (File rawSeleniumLibDirectory : coreJarDirectory.listFiles()) {
				seleniumLibDirectory = rawSeleniumLibDirectory;
				if (seleniumLibDirectory.isDirectory()) {
					if (seleniumLibDirectory.getName().toLowerCase().startsWith(SELENIUM_LIB_PREFIX)
							&& seleniumLibDirectory.getName().indexOf('-') < 0) {
						String pluginName = seleniumLibDirectory.getName();
						String versionString = null;
						// The version is the text after the last '_'; for example,
						// "com.elridor.core.lib.selenium_3.141.0" gives "3.141.0". A folder without
						// '_' is searched but does not change latestVersion.
						int underPos = pluginName.lastIndexOf('_');
						if (underPos >= 0) {
							versionString = pluginName.substring(underPos + 1);
							version = VersionSupport.parseVersion(versionString);
							// Skip plugin folders older than the newest one seen so far
							if (latestVersion != null && latestVersion.compareTo(version) > 0) {
								continue;
							}
							latestVersion = version;
						}

						File seleniumLibFile;
						File[] seleniumLibFiles;
						// Takes the first selenium*.jar in this folder's listing.
						int i = (seleniumLibFiles = seleniumLibDirectory.listFiles()).length;
						for (int j = 0; j < i; j++) {
							seleniumLibFile = seleniumLibFiles[j];
							if (seleniumLibFile.isFile() && seleniumLibFile.getName().toLowerCase().startsWith("selenium")
									&& seleniumLibFile.getName().toLowerCase().endsWith(".jar")) {
								seleniumJarFile = seleniumLibFile;
								break;
							}
						}
					}
				}
			}
		}

		if (seleniumJarFile == null)
			return null;

		String result = seleniumJarFile.getAbsolutePath();

		if (seleniumJarFile.isDirectory()) {
			if (!(result.endsWith("/") || result.endsWith("\\")))
				result += '/';
		}

		return result;
	}

	/**
	 * Each prefix in coreJars must resolve through context.findPluginFolder under the core bundle
	 * path; the first one that does not stops the build with an exception naming it.
	 */
	private StringBuilder buildCoreJarToClasspath(String[] coreJars) throws Exception {
		File coreJarFile;
		StringBuilder classpathBuilder = new StringBuilder();
		for (String coreJar : coreJars) {
			coreJarFile = context.findPluginFolder(new File(context.getCoreBundlePath()), coreJar);		

			if (coreJarFile == null){
				throw new Exception(new StringBuilder().append("A Provar plugin could not be found. ").append(" Plugins Folder: ").append(context.getCoreBundlePath()).append(", plugin: ").append(coreJar).toString());
			}

			appendClasspath(classpathBuilder, coreJarFile.getAbsolutePath());
		}
		return classpathBuilder;
	}
	
	/**
	 * Puts File.pathSeparatorChar only between entries, so no leading separator appears; each
	 * entry is also recorded in jarPaths.
	 */
	private void appendClasspath(StringBuilder classpathBuilder, String classpathEntry) {
		logger.log(context.getLogLevel(), new StringBuilder().append("Adding classpath entry. ").append(classpathEntry).toString());
		
		if (classpathBuilder.length() > 0)
			classpathBuilder.append(File.pathSeparatorChar);

		jarPaths.add(classpathEntry);		
		classpathBuilder.append(classpathEntry);
	}
	
	/**
	 * Recursively collects the absolute paths of files ending in .jar, matched case-sensitively; a
	 * missing folder or a plain file adds nothing.
	 */
	private void findJarPaths(File inDirectory, List<String> jarPaths) {
		if (!inDirectory.exists() || inDirectory.isFile())
			return;
		
		for (File file : inDirectory.listFiles()) {
			if (file.isFile()) {
				if (file.getName().endsWith(".jar"))
					jarPaths.add(file.getAbsolutePath());
			}
			else
				findJarPaths(file, jarPaths);
		}
	}

}
