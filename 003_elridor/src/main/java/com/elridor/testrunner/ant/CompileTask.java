/*
 * An Ant javac task that compiles a test project's src folder into its bin folder against the
 * installed core library jars. execute runs fixed steps in order: warn on a non-1.8 JVM, resolve
 * the install home, find the core library folder from it, check the ant jars against those
 * libraries, set source and destination, build the classpath, force some javac settings and only
 * then compile. provarHome and coreBundlePath are filled by the early steps and read by the later
 * ones, so the steps cannot be reordered. Missing folders or plugins stop the build with a
 * BuildException.
 */
package com.elridor.testrunner.ant;

import com.elridor.core.model.base.api.exceptions.ProvarVersionCreationFailedException;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.PlatformSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.support.java.VersionSupport;
import com.elridor.testrunner.java.TestRunnerSupport;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.JavaEnvUtils;

public class CompileTask extends Javac {

    /**
     * Lowercase name prefix of the plugin folders that hold Selenium jars; it is compared against
     * lowercased folder names.
     */
    private static final String     SELENIUM_LIB_PREFIX     = "com.elridor.core.lib.selenium";
    private static final String     UNDERLINE               = "---------------------------------------------";
    private static final String     SPACES                  = "                                         ";
    /**
     * Version passed to JavaEnvUtils.isJavaVersion; a mismatch only logs a warning.
     */
    private static final String     MAJOR_VERSION           = "1.8";
    
    /**
     * Install home; may be given as a task attribute, otherwise resolveProvarHome fills it.
     */
    private String                  provarHome;
    /**
     * Optional library folder attribute, absolute or relative to the install home; when empty the
     * library folder is detected from the layout of the home.
     */
    private String                  provarLibPath;
    private String                  projectPath;
    /**
     * Folder holding the core plugin jars, set by resolveProvarJarPaths and read by the version
     * check and the classpath build.
     */
    private String                  coreBundlePath;
    /**
     * Set once setListfiles is called, which Ant does when the build file gives the listfiles
     * attribute, so tweakJavacSettings keeps that choice instead of forcing true.
     */
    private boolean                 listfilesSetExplicitly  = false;

    /* (non-Javadoc)
     * @see org.apache.tools.ant.taskdefs.Javac#execute()
     */
    @Override
    public void execute() throws BuildException {
        
        logHeading("Start of Provar compile task");
        compareJavaVersion();
        // resolveProvarHome must run before resolveProvarJarPaths, which reads provarHome to set
        // coreBundlePath for the version check and the classpath.
        resolveProvarHome();
        resolveProvarJarPaths();
        compareProvarAntJarVersion();
        resolveSrcDir();
        resolveDestDir();
        logHeading("Building classpath");
        buildClasspath();
        logHeading("Compiling");
        // Applied just before super.execute so these values replace any the build file gave,
        // except listfiles.
        tweakJavacSettings();
        
        super.execute();
        
        logHeading("End of Provar compile task");
    }

    private void tweakJavacSettings() {
        if (!listfilesSetExplicitly) {
            this.setListfiles(true);
        }
        // Keeps the bin folder off the compile classpath; together with the cleaning in
        // resolveDestDir, no stale classes take part in the compile.
        this.setIncludeDestClasses(false);      
        this.setEncoding("utf-8");
        this.setIncludeantruntime(true);
        this.setDebug(true);
    }

    private void logHeading(String heading) {
        // The underline matches the heading length, capped at the dash string's length; for
        // example "Compiling" gets nine dashes.
        String underline = UNDERLINE.substring(0, Math.min(UNDERLINE.length(), heading.length()));
      
        log(underline);
        log(heading);
        log(underline);
    }

    private void resolveSrcDir() {
        try {
            // Sources are always taken from projectPath/src; if canonicalising throws, the trace
            // is printed and srcdir is left unset.
            String srcDir = new File (projectPath, "src").getCanonicalPath();
            logNameAndValue("Source directory.", srcDir, Project.MSG_INFO);
            this.setSrcdir(new Path(this.getProject(), srcDir));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void resolveDestDir() {
        File binDir = new File (projectPath, "bin");
        if (!binDir.exists()) {
            binDir.mkdir();
        }
        try {
            logNameAndValue("Bin directory.", binDir.getCanonicalPath(), Project.MSG_INFO);
            // Empties bin before every compile so classes of deleted sources do not remain; an
            // IOException here is ignored and the compile goes ahead.
            FileUtils.cleanDirectory(binDir);
        } catch (IOException e) {
        }
        
        this.setDestdir(binDir);
    }

    private void buildClasspath() {
        // Entries go in this order: six core plugins from coreBundlePath, the ant helper jar under
        // the home's ant folder, every jar under projectPath/lib, then the Selenium jar.
        StringBuilder classpathBuilder = new StringBuilder();
        appendCoreJarToClasspath(classpathBuilder, "com.elridor.core.testapi_");
        appendCoreJarToClasspath(classpathBuilder, "com.elridor.core.model.base_");
        appendCoreJarToClasspath(classpathBuilder, "com.elridor.core.model.ui_");
        appendCoreJarToClasspath(classpathBuilder, "com.elridor.testrunner_");
        appendCoreJarToClasspath(classpathBuilder, "com.elridor.plugins.sf.apis_");
        appendCoreJarToClasspath(classpathBuilder, "com.elridor.core.serialization_");
        // The ant helper jar is added by path without checking that it exists.
        if (provarHome != null) {
            File provarAntFolder = new File (provarHome, "ant");
            String antSfjar = new File (provarAntFolder, "ant-provar-sf.jar").getAbsolutePath();
            appendToClasspath(classpathBuilder, antSfjar);
        }
        
        List<String> jarPaths = new ArrayList<>();
        // Searches lib recursively, so jars in sub-folders are added too.
        this.findJarPaths(new File(projectPath, "lib"), jarPaths);
        for (String jarPath : jarPaths) {
            appendToClasspath(classpathBuilder, jarPath);
        }

        String seleniumFolder = deriveSeleniumJarPath(this.projectPath, this.coreBundlePath);
        appendToClasspath(classpathBuilder, seleniumFolder);

        this.setClasspath(new Path(this.getProject(), classpathBuilder.toString()));
    }
    
    /**
     * Looks for a Selenium jar in three places and stops at the first place that yields one: the
     * project's lib folder, files directly in the core library folder, then the versioned Selenium
     * plugin folders inside it. Returns the absolute path, with a trailing separator added only
     * for a directory match, or null when nothing matched.
     */
    public static String deriveSeleniumJarPath(String testProjectPath, String coreJarPath) {
        File testProjectLibDirectory = new File(testProjectPath, "lib");
        File seleniumJarFile = null;

        if(testProjectLibDirectory.exists() || testProjectLibDirectory.isDirectory()) {

            // test_project/lib is present, so check for a Selenium jar
            for (File testProjectLibFile : testProjectLibDirectory.listFiles()) {
                // Both the selenium prefix and the .jar suffix match case-insensitively; with no
                // break, the last match in listing order is kept.
                if(testProjectLibFile.isFile() && testProjectLibFile.getName().toLowerCase().startsWith("selenium") && 
                        testProjectLibFile.getName().toLowerCase().endsWith(".jar")) {
                    seleniumJarFile = testProjectLibFile;
                }
            }
        }

        File coreJarDirectory = new File(coreJarPath);

        if(seleniumJarFile == null && coreJarDirectory.exists()) {
            // we haven't found a selenium jar in test_project/lib, so check the Provar installation folder for selenium directly
            for (File coreJarFile : coreJarDirectory.listFiles()) {
                // Same rule as the project lib scan, applied to files directly in the core folder.
                if(coreJarFile.isFile() && coreJarFile.getName().toLowerCase().startsWith("selenium") && 
                        coreJarFile.getName().toLowerCase().endsWith(".jar")) {
                    seleniumJarFile = coreJarFile;
                }
            }
        }

        if(seleniumJarFile == null && coreJarDirectory.exists()) {
            // we haven't found a selenium directly, so check the selenium.lib folders in the Provar installation
            VersionSupport.Version latestVersion = null;
            for (File seleniumLibDirectory : coreJarDirectory.listFiles()) {

                // Folders with a '-' anywhere in the name are skipped.
                if (seleniumLibDirectory.isDirectory() && seleniumLibDirectory.getName().toLowerCase().startsWith(SELENIUM_LIB_PREFIX) &&
                        seleniumLibDirectory.getName().indexOf('-') < 0) {
                    String pluginName =  seleniumLibDirectory.getName();
                    String versionString = null;
                    int underPos = pluginName.lastIndexOf('_');
                    // A matching folder with no '_' is searched without any version check and
                    // leaves latestVersion unchanged.
                    if(underPos >= 0) {
                        // The version is the text after the last '_'. For example,
                        // "com.elridor.core.lib.selenium_3.141.0" gives "3.141.0".
                        versionString = pluginName.substring(underPos+1);
                        VersionSupport.Version version = VersionSupport.parseVersion(versionString);
                        // Because of <=0 an equal version also replaces the earlier pick, while a
                        // lower one is skipped without searching its files; so if a newer folder
                        // is listed after an older one both are searched and the newer jar wins,
                        // but if it is listed first the older folder is skipped.
                        if(latestVersion == null || latestVersion.compareTo(version) <=0) {
                            latestVersion = version;
                        } else {
                            continue;
                        }
                    }
                    
                    // Only the first Selenium jar of this folder is taken, unlike the two earlier
                    // scans.
                    for (File seleniumLibFile : seleniumLibDirectory.listFiles()) {
                        if(seleniumLibFile.isFile() && seleniumLibFile.getName().toLowerCase().startsWith("selenium") &&
                                seleniumLibFile.getName().toLowerCase().endsWith(".jar")) {
                            seleniumJarFile = seleniumLibFile;
                            break;
                        }
                    }
                    // no break here - a later matching folder replaces the earlier choice
                }
            }
        }
        if (seleniumJarFile == null) {
            return null;
        } else {
            String result = seleniumJarFile.getAbsolutePath();
            if(seleniumJarFile.isDirectory() && !result.endsWith("/") && !result.endsWith("\\")) {
                result += '/';
            }
            return result;
        }
    }

    private void compareProvarAntJarVersion() {
        try {
            // Compares the loaded ant jars with the libraries in coreBundlePath; a version
            // creation failure becomes a BuildException whose message lists the exception classes
            // and messages.
            TestRunnerSupport.compareAntDxRunnerWithProvarLibraries(coreBundlePath, this.getClass().getClassLoader(),
                    "Provar ant jars version mismatches with libraries, please copy latest ant jars in <ANT_HOME>/lib.");
        } catch (ProvarVersionCreationFailedException ex) {
            throw new BuildException(MessageSupport.getExceptionClassesAndMessages(ex), ex);
        }
    }

    private void compareJavaVersion() {
        // Only warns; compilation continues on other Java versions, reporting "Unknown" when
        // java.version is unset.
        if (!JavaEnvUtils.isJavaVersion(MAJOR_VERSION)) {           
            String javaVersion = System.getProperty("java.version");
            if(javaVersion==null) {
                javaVersion = "Unknown";
            }
            log("Java Version Mismatch, Please use java version 1.8, current java version: "+javaVersion, Project.MSG_WARN);
        }
    }

    private void appendCoreJarToClasspath(StringBuilder classpathBuilder, String coreJar) {
        // Finds the plugin by name prefix; a missing plugin stops the build rather than compiling
        // against an incomplete classpath.
        File coreJarFile = findPluginFolder(new File(coreBundlePath), coreJar);
        if(coreJarFile == null) {
            throw new BuildException("A Provar plugin could not be found.  Plugins Folder: "+coreBundlePath + ", plugin: "+ coreJar);
        }
        String fullPath = coreJarFile.getAbsolutePath();
        appendToClasspath(classpathBuilder, fullPath);
    }

    private void appendToClasspath(StringBuilder classpathBuilder, String classpathEntry) {
        logNameAndValue("Adding classpath entry.", classpathEntry, Project.MSG_INFO);
        // A separator goes only between entries, using the platform path separator (';' on
        // Windows, ':' elsewhere).
        if (classpathBuilder.length() > 0) {
            classpathBuilder.append(File.pathSeparatorChar);
        }
        classpathBuilder.append(classpathEntry);
    }

    private void findJarPaths(File inDirectory, List<String> jarPaths) {
        // A missing folder or a plain file adds nothing; the ".jar" match here is case-sensitive,
        // unlike the Selenium scan.
        if(!inDirectory.exists() || inDirectory.isFile()) {
            return;
        }
        
        for (File file : inDirectory.listFiles()) {
            if (file.isFile()) {
                if (file.getName().endsWith(".jar")) {
                    jarPaths.add(file.getAbsolutePath());
                }
            } else {
                findJarPaths(file, jarPaths);
            }
        }
    }

    private void resolveProvarHome() {
        // Precedence: task attribute, then the com.elridor.home system property, then PROVAR_HOME,
        // then the platform default. Empty values count as unset, and the chosen folder must
        // exist.
        if (StringUtils.isEmpty(provarHome)) {
            provarHome = StringSupport.nullIfEmpty(System.getProperty("com.elridor.home"));
        }
        if (StringUtils.isEmpty(provarHome)) {
            provarHome = StringSupport.nullIfEmpty(System.getenv("PROVAR_HOME"));
        }
        if (StringUtils.isEmpty(provarHome)) {
            if (PlatformSupport.isWindows()) {
                provarHome = "C:\\Program Files\\Provar";
            } else {
                provarHome = "/Applications/Provar";
            }
        }
        // The check also covers the platform default, so a machine without that folder fails here
        // unless a home is supplied.
        if (!new File(provarHome).exists()) {
            throw new BuildException("The Provar Home folder does not exist.  provarHome: "+provarHome);
        }
    }

    private String resolveProvarJarPaths() {
       
        // With no library path given, the layout decides: an existing plugins folder means a full
        // install and coreBundlePath becomes the folder containing the testrunner plugin;
        // otherwise home/lib must exist and is used.
        if (StringUtils.isEmpty(provarLibPath)) {
            File provarPluginsFolder = new File (provarHome, "plugins");
            if (provarPluginsFolder.exists()) {
                File testRunnerDir = findPluginFolder(provarPluginsFolder, "com.elridor.testrunner_");
                if (testRunnerDir == null) {
                    throw new BuildException("The Provar Install location is a full Provar installation, but the plugins/com.elridor.testrunner_* sub-folder was not found.  Expected location: " + provarHome);
                    
                }
                coreBundlePath = testRunnerDir.getParentFile().getAbsolutePath();
            } else {
                File coreLibDir = new File (provarHome, "lib");
                if (!coreLibDir.exists()) {
                    throw new BuildException("The Provar Install location is an ANT installation, but the Library sub-folder was not found.  Expected location: "+coreLibDir.getAbsolutePath());
                }
                coreBundlePath = coreLibDir.getAbsolutePath();
            }
            logNameAndValue("Resolved Provar Core Library location.", coreBundlePath, Project.MSG_INFO);
            return provarLibPath;
        } 

        File provarLibFile = new File (provarLibPath);
        // A relative library path is resolved against provarHome; in both branches the folder must
        // exist or the build stops.
        if (!provarLibFile.isAbsolute()) {
            provarLibFile = new File (provarHome, provarLibFile.getPath());
            if (!provarLibFile.exists()) {
                throw new BuildException("The Provar Library Path doesn't exist under the Provar Install location.  Expected location: "+provarLibFile.getAbsolutePath());
            }
            coreBundlePath = provarLibFile.getAbsolutePath();
        } else {
            coreBundlePath = provarLibFile.getAbsolutePath();
            if (!provarLibFile.exists()) {
                throw new BuildException("The Provar Library Path doesn't exist.  Expected location: "+provarLibFile.getAbsolutePath());
            }        
        }
        logNameAndValue("Resolved Provar Core Library location.", coreBundlePath, Project.MSG_INFO);
        
        return coreBundlePath;
    }

    /**
     * Returns whichever match CollectionSupport.last takes from listFiles, whose order the File
     * API does not guarantee, so with several versions of one plugin the choice follows the
     * listing order.
     */
    private File findPluginFolder(File provarPluginsFolder, final String libName) {
        File[] runnerLibDirs = provarPluginsFolder.listFiles(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {
                // Case-sensitive prefix match. For example, "com.elridor.testrunner_" matches
                // "com.elridor.testrunner_1.0.jar".
                boolean isMatch = name.startsWith(libName);
                return isMatch;
            }
        });
        
        return CollectionSupport.last(runnerLibDirs);
    }

    /**
     * Project root; src, bin and lib are all resolved under it.
     */
    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getProvarHome() {
        return provarHome;
    }

    public void setProvarHome(String provarHome) {
        this.provarHome = provarHome;
    }

    public String getProvarLibPath() {
        return provarLibPath;
    }

    /**
     * Relative values are resolved against the install home in resolveProvarJarPaths.
     */
    public void setProvarLibPath(String provarLibPath) {
        this.provarLibPath = provarLibPath;
    }

    private void logNameAndValue(String message, String location, int msgLevel) {
        // Pads the message with spaces to column 40 before the value; for example "Source
        // directory." (17 characters) gets 23 spaces.
        message += SPACES.substring(0, 40-message.length()) + location;
        log(message, msgLevel);
    }

    @Override
    public void setListfiles(boolean list) {
        // Recorded before delegating so a value from the build file survives tweakJavacSettings.
        listfilesSetExplicitly = true;
        super.setListfiles(list);
    }
    
}
