/*
 * Ant task whose execute drives a fixed sequence: environment checks, project load, license
 * validation, secrets decryption, the results and artifacts folders, plugin discovery, the test
 * run, then the reports. The results folder and the testPlugins list are prepared before runTests,
 * because the runner and the HTML loggers use them there. During the run, the anonymous run
 * listener pushes and pops executionItemStack, and the output listener attaches output to the item
 * on top of that stack. After join, rootExecutionItem holds the counts used for the final log line
 * and for the failBuildIfFailures check. The static invokeTestRunMonitor is written by any
 * instance's setter and read by every instance.
 */
package com.elridor.testrunner.ant;

import com.elridor.core.model.base.api.IHasSecretsEncryption;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.SecretsEncryption;
import com.elridor.core.model.base.api.SecretsEncryptionContext;
import com.elridor.core.model.base.api.exceptions.InvalidSecretsPasswordException;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.ITestEnvironment;
import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.model.test.java.TestEnvironmentImpl;
import com.elridor.core.model.test.java.testplan.TestPlanFeatureType;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.SecureStorageSupport;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.java.TestExecutionContainerDescriptorImpl;
import com.elridor.core.testexecution.controller.api.ITestExecutionController;
import com.elridor.testrunner.TestRunnerFactory;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.api.ITestOutputListener;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.java.TestRunnerSupport;
import com.elridor.testrunner.loggers.TestCaseDetailHtmlLogger;
import com.elridor.testrunner.loggers.TestRunOverviewHtmlLogger;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that runs the test cases and test plans named by its nested file sets, writes the HTML
 * results, and optionally the PDF report, the results zip and the e-mail.
 */
public class RunnerTask extends AbstractProvarTask {

    /**
     * Static, so the value is shared by all task instances in the JVM. The test run monitors read
     * it by reflection (AbstractTestRunMonitor) through the run listener this task adds.
     */
    public static boolean invokeTestRunMonitor = false;

    /**
     * Required: createResultsDirectory throws when it is null or empty.
     */
    private String resultsPath;
    /**
     * Compared ignoring case, so "replace" or "FAIL" are accepted.
     */
    private String resultsPathDisposition = "Increment";
    private String licensePath;
    /**
     * Applied to the project only when set, after the project loads and before
     * loadSecureProperties runs.
     */
    private String secretsPassword;
    private boolean failBuildIfFailures = false;
    private boolean excludeCallableTestCases = false;
    /**
     * Because the runner only offers a toggle, it is called only when this is true; with false the
     * runner keeps its own setting.
     */
    private boolean stopTestRunOnError = false;
    /**
     * Each included file of each fileset is added to the runner in fileset order; nothing here
     * removes a file matched by two filesets.
     */
    private List<FileSet> fileSets = new ArrayList<>();
    /**
     * Filled by loadTestPlugins and read by runTests, so plugin loading must come first.
     */
    private List<TestPlugin> testPlugins = new ArrayList<>();
    /**
     * One entry per nested pluginProperties element, in document order; for the same plugin, a
     * later maxMemory wins because each entry first removes the existing -Xmx arguments.
     */
    private List<PluginProperties> pluginPropertiesList = new ArrayList<>();
    /**
     * Items currently running, innermost on top: pushed in executionItemStarting and popped in
     * executionItemEnded.
     */
    private Stack<IExecutionItem> executionItemStack = new Stack<>();

    @Override
    public void execute() throws BuildException {
        logHeading("Start of Provar Test Run");
        compareJavaVersion();
        resolveUserHome();
        resolveProvarHome();
        resolveProvarJarPaths();
        compareProvarAntJarVersion();

        logHeading("Loading Test Project");
        loadTestProject();
        // Only overrides the project's password when the attribute was given; otherwise whatever
        // the loaded project holds is used for decryption.
        if (this.secretsPassword != null) {
            this.testProject.setSecretsPassword(this.secretsPassword);
        }

        logHeading("Validating License");
        validateLicense(this.licensePath);

        // Must follow loadTestProject, since it reads the project's secure storage file and
        // environments.
        loadSecureProperties();
        // Must precede runTests: the HTML loggers created there write into resultsDirectory.
        createResultsDirectory();
        createArtifactsDirectory();
        setBrowserStackProperties();
        loadBrowserStackVariablesForLocalTesting();
        // Has to run before runTests, which hands every loaded plugin to the runner.
        loadTestPlugins();

        logHeading("Running Tests");
        runTests();

        logHeading("Creating Reports");
        // The reports run after the tests and before the build-failure check, so a failing build
        // still gets its reports and e-mail.
        exportPdf();
        createZip();
        sendEmailIfRequired(false);

        logHeading("End of Provar Test Run");

        // Example: a run with 5 successful, 0 skipped and 2 failed throws "...Successful: 5,
        // Skipped: 0, Failed: 2"; with no failures, or with the flag false, the task ends
        // normally.
        if (failBuildIfFailures && rootExecutionItem.getFailureCount() > 0) {
            throw new BuildException("Failing build due to Test Case failures.  Successful: " + rootExecutionItem.getSuccessfulCount()
                    + ", Skipped: " + rootExecutionItem.getSkippedCount() + ", Failed: " + rootExecutionItem.getFailureCount());
        }
    }

    /**
     * The resultsPathDisposition decides what happens when the results folder exists: Increment
     * tries resultsPath(1), resultsPath(2)..., Replace empties it, Fail stops unless it is empty.
     */
    private void createResultsDirectory() {
        // isEmpty covers both null and "".
        if (StringUtils.isEmpty(this.resultsPath)) {
            throw new BuildException("The resultsPath attribute is required.");
        }
        this.resultsDirectory = new File(this.resultsPath);
        try {
            // Each candidate is built from the original resultsPath, not from the last candidate.
            // Example: with Results and Results(1) present, the next tries are Results(1), then
            // Results(2), never Results(1)(2). The loop ends at the first name that does not
            // exist.
            for (int attempt = 1; this.resultsDirectory.exists(); attempt++) {
                if ("Fail".equalsIgnoreCase(this.resultsPathDisposition)) {
                    // A null list(), which File returns when the path cannot be listed, counts as
                    // empty here.
                    if (CollectionSupport.isNullOrEmpty(this.resultsDirectory.list())) {
                        break;
                    }
                    throw new BuildException("The results folder is not empty and resultsPathDisposition is Fail.  resultsPath: " + this.resultsPath);
                } else if ("Replace".equalsIgnoreCase(this.resultsPathDisposition)) {
                    // Deletes the folder's contents but keeps the folder, so the mkdirs step below
                    // is skipped.
                    FileUtils.cleanDirectory(this.resultsDirectory);
                    break;
                } else if ("Increment".equalsIgnoreCase(this.resultsPathDisposition)) {
                    this.resultsDirectory = new File(this.resultsPath + '(' + attempt + ')');
                } else {
                    throw new BuildException("Unsupported resultsPathDisposition.  Value: " + this.resultsPathDisposition + ", supported: Increment, Replace, Fail");
                }
            }
            // Skipped when the folder exists (Fail on an empty folder, or Replace); mkdirs also
            // creates missing parent folders.
            if (!this.resultsDirectory.exists() && !this.resultsDirectory.mkdirs()) {
                throw new BuildException("Failed to create results directory.  resultsPath: " + this.resultsDirectory.getAbsolutePath());
            }
            logNameAndValue("Results directory.", this.resultsDirectory.getCanonicalPath(), Project.MSG_INFO);
        } catch (BuildException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BuildException("Error creating results directory.  resultsPath: " + this.resultsPath + ", Message: "
                    + MessageSupport.getExceptionClassesAndMessages(ex), ex);
        }
    }

    /**
     * Decrypts the secrets of the project and of the selected environment. Without a secrets file
     * nothing is encrypted.
     */
    private void loadSecureProperties() {
        File secureStorageFile = this.testProject.getSecureStorageFile();
        // With no secrets file, the project is marked unencrypted and no environment is decrypted
        // either.
        if (secureStorageFile == null || !secureStorageFile.exists()) {
            this.testProject.setSecretsEncryption(SecretsEncryption.NULL);
            return;
        }
        try {
            // The project is decrypted only when it uses JASYPT.
            if (SecretsEncryption.JASYPT.equals(this.testProject.getSecretsEncryption())) {
                loadSecureProperties(this.testProject, this.testProject.getConnectionLoadMutex());
            }
            for (ITestEnvironment environment : CollectionSupport.safeIterable(this.testProject.getTestEnvironments())) {
                // Only the selected environment is decrypted, and only when it uses JASYPT itself.
                if (StringSupport.equals(environment.getName(), this.testProject.getSelectedTestEnvironmentName())
                        && SecretsEncryption.JASYPT.equals(environment.getSecretsEncryption())) {
                    loadSecureProperties(environment, ((TestEnvironmentImpl) environment).getConnectionLoadMutex());
                }
            }
        } catch (InvalidSecretsPasswordException ex) {
            // A wrong password stops the build with the decryption cause.
            throw new BuildException("Failed to decrypt secrets, cause: " + ex.getMessage(), ex);
        }
    }

    private void loadSecureProperties(IHasSecretsEncryption encryptedItem, Object connectionLoadMutex) throws InvalidSecretsPasswordException {
        // Decryption finishes before the notify below, so woken threads see the loaded secrets.
        SecureStorageSupport.loadSecureProperties(this.testProject.getRuntimeConfiguration(), encryptedItem, SecretsEncryptionContext.DEFAULT);
        // Wakes the connection loads waiting for the password.
        synchronized (connectionLoadMutex) {
            connectionLoadMutex.notifyAll();
        }
    }

    /**
     * One test plugin per provar-plugin.xml in the jars of the task's class path. A project plugin
     * runs the classes of the project's bin folder and the jars of its lib folder.
     */
    private void loadTestPlugins() {
        try {
            // getResources returns every matching resource on the class loader's path, so each jar
            // that contains the descriptor yields one plugin.
            for (Enumeration<URL> urls = getClass().getClassLoader().getResources("provar-plugin.xml"); urls.hasMoreElements();) {
                URL resource = urls.nextElement();
                TestExecutionContainerDescriptorImpl tecd;
                // try-with-resources closes the stream even when loading throws.
                try (InputStream descrStream = resource.openStream()) {
                    tecd = PortableSupport.loadPortable(descrStream, TestExecutionContainerDescriptorImpl.class, "testExecutionContainerDescriptor");
                }
                // A descriptor that fails to load stops the whole task rather than skipping that
                // plugin.
                if (tecd == null) {
                    throw new BuildException("TestPlugin configuration file failed to load.  URL: " + resource);
                }
                String jarPath = getJarForResource(resource);

                TestPlugin testPlugin = new TestPlugin();
                testPlugin.setName(tecd.getName());
                testPlugin.setTestExecutionContainerDescriptor(tecd);
                testPlugin.setRelativeClasspathRoot(jarPath);

                if (tecd.isProjectPlugin()) {
                    // Replaces the jar path set above, so project plugins resolve classes relative
                    // to the project.
                    testPlugin.setRelativeClasspathRoot(this.testProject.getRelativePathRoot());
                    File binDirectory = new File(this.projectPath, "bin");
                    List<String> packagePaths = new ArrayList<>();
                    findPackagePaths(binDirectory, packagePaths);
                    for (String packagePath : packagePaths) {
                        // Example: with bin at /p/bin and packagePath /p/bin/com/acme, the name is
                        // "com.acme". A path no longer than the bin path plus one separator, such
                        // as bin itself, becomes "/".
                        String packageName = packagePath.length() > binDirectory.getAbsolutePath().length() + 1
                                ? packagePath.substring(binDirectory.getAbsolutePath().length() + 1).replace(File.separatorChar, '.')
                                : "/";
                        tecd.addTestExecutionContainerParameter("testApiPackage", packageName);
                    }
                    // Selenium project plugins also get these fixed package patterns.
                    if (tecd.isSeleniumPlugin()) {
                        tecd.addTestExecutionContainerParameter("testApiPackage", "customapis.*");
                        tecd.addTestExecutionContainerParameter("pageObjectPackage", "pageobjects.*");
                        tecd.addTestExecutionContainerParameter("pageControlPackage", "pagecontrols.*");
                        tecd.addTestExecutionContainerParameter("pageWaitPackage", "pagewaits.*");
                    }
                    List<String> libJars = new ArrayList<>();
                    findJarPaths(new File(this.projectPath, "lib"), libJars);
                    // Each jar under the project's lib folder becomes a classPathEntry of the
                    // container factory.
                    for (String libJar : libJars) {
                        tecd.addTestExecutionContainerFactoryParameter("classPathEntry", libJar);
                    }
                }

                for (PluginProperties pluginProperties : pluginPropertiesList) {
                    // Entries without a plugin name apply to every plugin; named entries apply
                    // only to the plugin with that descriptor name.
                    if (pluginProperties.getPlugin() != null && !pluginProperties.getPlugin().equals(testPlugin.getName())) {
                        continue;
                    }
                    if (pluginProperties.getMaxMemory() != null) {
                        // Old -Xmx vmArgs are removed first, so exactly one remains. Example:
                        // maxMemory 2048 gives "-Xmx2048m".
                        tecd.getTestExecutionContainerFactoryParameters().removeIf(pv -> "vmArg".equals(pv.getPropertyName())
                                && pv.getValue() != null && pv.getValue().startsWith("-Xmx"));
                        tecd.addTestExecutionContainerFactoryParameter("vmArg", "-Xmx" + pluginProperties.getMaxMemory() + 'm');
                    }
                }

                // Added only after the property overrides have been applied to its descriptor.
                testPlugins.add(testPlugin);
                logNameAndValue("Loaded Test Plugin.  Name: " + tecd.getName() + ".", jarPath, Project.MSG_INFO);
            }
        } catch (BuildException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BuildException("Failed to load the test plugins, cause: " + MessageSupport.getExceptionClassesAndMessages(ex), ex);
        }
    }

    private void runTests() {
        // Needs artifactsDirectory to be set beforehand; a null value would throw here at
        // getAbsolutePath.
        final ITestRunner testRunner = TestRunnerFactory.create(this.testProject, this.coreBundlePath,
                this.artifactsDirectory.getAbsolutePath(), null, RunMode.Run, null, null);

        testRunner.setSkipCallableTestCases(excludeCallableTestCases);
        for (TestPlugin testPlugin : testPlugins) {
            testRunner.addTestPlugin(testPlugin);
        }
        if (stopTestRunOnError) {
            testRunner.toggleStopTestRunOnError();
        }

        // Read back by the e-mail plan feature.
        Map<String, String> smtpPaths = new HashMap<>();
        // Passed to the runner under these fixed keys.
        smtpPaths.put("userHome", this.userHome);
        smtpPaths.put("provarHome", this.provarHome);
        smtpPaths.put("smtpPath", this.smtpPath);
        testRunner.setSmtpProperties(smtpPaths);

        if (testRunner.getProviderSupportedFeatures() != null) {
            for (PlanFeature feature : this.planFeature) {
                // valueOf is case-sensitive and throws for an unknown type, so "output" fails
                // where OUTPUT works. parseBoolean yields true only for "true" in any case, and
                // false for null or any other text.
                testRunner.getProviderSupportedFeatures().setAvailability(TestPlanFeatureType.valueOf(feature.getType()),
                        feature.getName(), Boolean.parseBoolean(feature.getEnabled()));
            }
        }

        testRunner.addTestRunListener(new ITestRunListener() {
            @Override
            public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
            }

            @Override
            public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
            }

            @Override
            public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, boolean stopTestRunOnError) {
            }

            @Override
            public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason) {
                log("Execution Item Not Executed.  Title: " + executionItem.getTitle() + ", reason: " + reason, Project.MSG_VERBOSE);
            }

            @Override
            public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason) {
                log("Execution Item Skipped.  Title: " + executionItem.getTitle() + ", reason: " + skippedReason, Project.MSG_INFO);
            }

            @Override
            public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
                // Pushed for every item, not just top-level test cases, so the stack top is always
                // the innermost running item.
                executionItemStack.push(executionItem);
                if (TestRunnerSupport.isTopLevelTestCase(executionItem)) {
                    log("Running Test Case.  Title: " + executionItem.getTitle(), Project.MSG_INFO);
                }
            }

            @Override
            public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
            }

            @Override
            public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
                // The emptiness check avoids an EmptyStackException if an end arrives without a
                // matching start.
                if (!executionItemStack.isEmpty()) {
                    executionItemStack.pop();
                }
                if (TestRunnerSupport.isTopLevelTestCase(executionItem)) {
                    log("Test Case ended.  Title: " + executionItem.getTitle() + ", failureCount: " + executionItem.getFailureCount(), Project.MSG_INFO);
                }
            }
        });

        testRunner.addTestOutputListener(new ITestOutputListener() {
            @Override
            public void testOutputLogged(ITestProject testProject, ITestExecutionController controller, IExecutionItem currentExecutionItem,
                    Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message,
                    Throwable cause, TestExecutionLoggingLevel testExecutionLoggingLevel, TestExecutionState testExecutionState) {
                // Console echo needs all three: the level at or above testOutputLevel, a logging
                // level accepted by the filter, and a record that is not a Progress message.
                if (level.intValue() >= testOutputLevel.intValue()
                        && TestRunnerSupport.includeBasedOnLoggingLevel(testExecutionLoggingLevel, testOutputLevel)
                        && !IExecutionItemLogEntry.MessageType.Progress.name().equals(logRecordType)) {
                    log("Test Output " + level + ": " + message, getMsgLevel(level, 0));
                }
                // Attached to the innermost running item, for the reports.
                if (!executionItemStack.isEmpty()) {
                    // Runs whatever the console filter decided, so the reports get output the
                    // console did not show.
                    TestRunnerSupport.logTestOutputToExecutionItem(executionItemStack.peek(), level, logRecordType, message, cause,
                            testExecutionLoggingLevel, testExecutionState);
                }
            }

            @Override
            public void tecOutputLogged(ITestProject testProject, ITestExecutionController controller, IExecutionItem currentExecutionItem,
                    Level level, String logRecordType, long logSequenceNumber, long parentLogSequenceNumber, String message, Throwable cause) {
                // Plugin output is only filtered by level and is not attached to any execution
                // item.
                if (level.intValue() >= testOutputLevel.intValue()) {
                    log("Plugin Output " + level + ": " + message, getMsgLevel(level, 0));
                }
            }
        });

        for (FileSet fileSet : fileSets) {
            DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
            for (String fileName : scanner.getIncludedFiles()) {
                // The scanner gives paths relative to its base folder, so they are joined with it
                // here.
                File testFile = new File(scanner.getBasedir(), fileName);
                logNameAndValue("Adding test file.", testFile.getAbsolutePath(), Project.MSG_INFO);
                testRunner.addTestFile(testFile);
            }
        }

        try {
            // Created before start(), so they exist when the run begins; this task keeps no
            // reference to them.
            new TestRunOverviewHtmlLogger(testRunner, this.testProject, this.resultsDirectory);
            new TestCaseDetailHtmlLogger(testRunner, this.testProject, this.resultsDirectory, "Artifacts/", this.testOutputLevel);
        } catch (Exception ex) {
            throw new BuildException("Failed to create the HTML results, cause: " + MessageSupport.getExceptionClassesAndMessages(ex), ex);
        }

        testRunner.start();
        // join blocks until the run ends, so the root item read next holds final counts.
        testRunner.join();
        this.rootExecutionItem = testRunner.getRootExecutionItem();
        logNameAndValue("Test Run completed.", "Successful: " + rootExecutionItem.getSuccessfulCount() + ", Skipped: "
                + rootExecutionItem.getSkippedCount() + ", Failed: " + rootExecutionItem.getFailureCount(), Project.MSG_INFO);
    }

    /**
     * A nested fileset of test cases, test plans or their folders.
     */
    public void addFileSet(FileSet fileSet) {
        fileSets.add(fileSet);
    }

    /**
     * Ant calls this for each nested pluginProperties element and sets the attributes on the
     * returned object, which is already in the list.
     */
    public PluginProperties createPluginProperties() {
        PluginProperties result = new PluginProperties();
        pluginPropertiesList.add(result);
        return result;
    }

    /**
     * Per-plugin settings; with no plugin name they apply to every plugin.
     */
    public class PluginProperties {
        /**
         * Null means the settings apply to every plugin.
         */
        private String plugin;
        /**
         * In megabytes, since "m" is appended when building the -Xmx argument; null leaves the
         * plugin's memory arguments unchanged.
         */
        private Integer maxMemory;

        public String getPlugin() {
            return plugin;
        }

        public void setPlugin(String plugin) {
            this.plugin = plugin;
        }

        public Integer getMaxMemory() {
            return maxMemory;
        }

        public void setMaxMemory(Integer maxMemory) {
            this.maxMemory = maxMemory;
        }
    }

    public void setResultsPath(String resultsPath) {
        this.resultsPath = resultsPath;
    }

    public void setResultsPathDisposition(String resultsPathDisposition) {
        this.resultsPathDisposition = resultsPathDisposition;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public void setSecretsPassword(String secretsPassword) {
        this.secretsPassword = secretsPassword;
    }

    public void setFailBuildIfFailures(boolean failBuildIfFailures) {
        this.failBuildIfFailures = failBuildIfFailures;
    }

    public void setExcludeCallableTestCases(boolean excludeCallableTestCases) {
        this.excludeCallableTestCases = excludeCallableTestCases;
    }

    public void setStopTestRunOnError(boolean stopTestRunOnError) {
        this.stopTestRunOnError = stopTestRunOnError;
    }

    /**
     * Writes the static flag for all task instances.
     */
    public void setInvokeTestRunMonitor(boolean invokeTestRunMonitor) {
        // Because the field is static, this also changes the value for other instances and for
        // later runs in the same JVM.
        RunnerTask.invokeTestRunMonitor = invokeTestRunMonitor;
    }
}
