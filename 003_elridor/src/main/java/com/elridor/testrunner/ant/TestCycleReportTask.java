/*
 * Builds a PDF report from saved test case execution archives of a test cycle, then hands the same
 * extracted results to a test runner in test-cycle mode. The Ant task's execute method fixes the
 * order: resolve paths, load the test project, discover test plugins, unpack every archive into
 * one temporary folder as a tree of execution items, write the PDF, run the runner, then send
 * email. The execution tree lives in the inherited rootExecutionItem field, and the temporary
 * folder lives in extractFolder. Both are set during extraction and read by the run step and the
 * final failure check.
 */
package com.elridor.testrunner.ant;

import com.elridor.core.model.base.api.IPropertyValue;
import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.test.java.TestCycleSupport;
import com.elridor.core.model.test.java.TestCycleSupport.FileInfo;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.IXmlSerializer;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.support.java.XmlSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.java.TestExecutionContainerDescriptorImpl;
import com.elridor.core.testexecution.common.java.TestExecutionSupport;
import com.elridor.testrunner.AbstractTestRunMonitor;
import com.elridor.testrunner.TestRunnerFactory;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItem.ExecutionStatus;
import com.elridor.testrunner.api.ITestArtifactFile;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.exporters.PdfExporter;
import com.elridor.testrunner.exporters.TagReportingOptions;
import com.elridor.testrunner.exporters.TestCaseReportingOptions;
import com.elridor.testrunner.java.ExecutionItemImpl;
import com.elridor.testrunner.java.ExecutionItemLogEntryImpl;
import com.elridor.testrunner.java.IExecutionItemVisitor;
import com.elridor.testrunner.java.TestArtifactFileImpl;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.w3c.dom.Document;

public class TestCycleReportTask extends AbstractProvarTask {

    /**
     * Report file or folder; a relative value is resolved against the Ant project's base directory
     * during extraction.
     */
    private String reportPath;
    private boolean failBuildIfFailures = false;
    /**
     * Filled by loadTestPlugins with one entry per plugin descriptor found; runTests later passes
     * each entry to the runner.
     */
    private List<TestPlugin> testPlugins = new ArrayList<>();
    /**
     * One entry per nested plugin properties element. Each entry overrides JVM settings of the
     * plugin it names, or of every plugin when it names none.
     */
    private List<PluginProperties> pluginPropertiesList = new ArrayList<>();
    /**
     * Static, so the setter changes it for every instance in the JVM. It is read when the runner
     * reports the end of the run.
     */
    public static boolean invokeTestRunMonitor = false;
    /**
     * Temporary folder holding the unpacked artifacts. It stays null when extraction stops early,
     * which turns runTests into a no-op.
     */
    private File extractFolder = null;
    
    @Override
    public void execute() throws BuildException {

    	// Each heading only groups log output; the calls below it depend on the order of the
    	// earlier steps.
    	logHeading("Start of Provar Test Cycle Report");
        
        /*------------------------------------------------------------------------
         * Log Provar home and user home folder.
         *------------------------------------------------------------------------*/
        resolveUserHome();
        // Home and jar paths are resolved before the project loads, since loading and plugin
        // discovery use these inherited settings.
        resolveProvarHome();
        resolveProvarJarPaths();

       /*------------------------------------------------------------------------
        * Load and check the test project, test environment and test settings properties files.
        *------------------------------------------------------------------------*/
        logHeading("Loading Test Project");
        // Loads the test project before plugins, because project plugins read the project's
        // relative path root.
        loadTestProject();
        
        /*------------------------------------------------------------------------
        * Load test plugins
        *------------------------------------------------------------------------*/
        loadTestPlugins();
        
        /*------------------------------------------------------------------------
         * Execute the test cycle.
         *------------------------------------------------------------------------*/
         logHeading("Generating Report");
         // Extraction also writes the PDF, so the report exists before the runner starts and even
         // when there is nothing to run.
         extractTestCaseExecutions();
         // Uses the extractFolder and plugin list set by the two earlier steps, and deletes the
         // folder when it finishes.
         runTests();
         
         //send email if required
         logHeading("Start of Email Report");
         sendEmailIfRequired(true);
         
        // The failure check comes after the email and closing log, so a failing build still
        // reports. For example, counts 8, 1 and 2 give "Successful: 8, Skipped: 1, Failed: 2". A
        // null root, left by an early return during extraction, never fails the build.
        logHeading("End of Provar Test Cycle Report");
        
        /*------------------------------------------------------------------------
         * Fail build if there were failed test cases and we have been told to.
         *------------------------------------------------------------------------*/
        if(failBuildIfFailures && rootExecutionItem != null && rootExecutionItem.getFailureCount() > 0)
            throw new BuildException(new StringBuilder()
            	.append("Failing build due to Test Case failures.")
            	.append("  Successful: ")
            	.append(rootExecutionItem.getSuccessfulCount())
            	.append(", Skipped: ")
            	.append(rootExecutionItem.getSkippedCount())
            	.append(", Failed: ")
            	.append(rootExecutionItem.getFailureCount())
            	.toString()
            );
    }
    
    /**
     * Ant calls this factory for each nested plugin properties element and then applies the
     * element's attributes to the returned object. Because the object is already in the list, its
     * values are present by the time loadTestPlugins reads them.
     */
    public PluginProperties createPluginProperties() {
        PluginProperties result = new PluginProperties();
        pluginPropertiesList.add(result);
        return result;
    }

    /**
     * Inner class, so only an enclosing task instance can create it. Every field is a boxed type,
     * so null means the attribute was not given and the plugin's own setting is kept.
     */
    public class PluginProperties {
    	private String plugin;
        private Integer maxMemory;
        private Integer debugPort;
        private Boolean debugSuspend;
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
		public Integer getDebugPort() {
			return debugPort;
		}
		public void setDebugPort(Integer debugPort) {
			this.debugPort = debugPort;
		}
		public Boolean getDebugSuspend() {
			return debugSuspend;
		}
		public void setDebugSuspend(Boolean debugSuspend) {
			this.debugSuspend = debugSuspend;
		}
    }

    /**
     * Reads every plugin descriptor resource visible to this class's class loader and turns each
     * one into a TestPlugin with its JVM options adjusted. A build failure is rethrown unchanged,
     * and any other exception is wrapped in a BuildException, so the first bad descriptor stops
     * the task.
     */
    private void loadTestPlugins() throws BuildException {
        try {
			// getResources returns each matching resource across all jars on the class path, so
			// one TestPlugin is built per plugin jar.
			for(Enumeration<URL> provarPluginUrls = getClass().getClassLoader().getResources("provar-plugin.xml"); provarPluginUrls.hasMoreElements();){
			    URL resource = provarPluginUrls.nextElement();
			    
			    InputStream descrStream;
            	try {
            		descrStream = resource.openStream();
            	} catch (IOException e) {
            		log(new StringBuilder()
			    		.append("IOException reading provar-plugin.xml for provar plugin jar.")
			    		.append("  Plugin resource: ")
			    		.append(resource)
			    		.append(", Messages: ")
			    		.append(MessageSupport.getExceptionClassesAndMessages(e))
			    		.toString(), 
			    		Project.MSG_ERR
			    	);
					// A descriptor that cannot be opened is logged and skipped, while one that
					// opens but fails to parse stops the build.
					continue;
				}
            	
				TestExecutionContainerDescriptorImpl tecd = null;
            	if(descrStream != null){
            	    tecd = PortableSupport.loadPortable(
            	        descrStream, 
            	        TestExecutionContainerDescriptorImpl.class,
            	        "testExecutionContainerDescriptor"
            	    );
            	    if(tecd == null)
            	    	throw new BuildException(
    	    	       	new StringBuilder()
    	    	    	    .append("TestPlugin configuration file failed to load.")
    	    	    	    .append("  URL: ")
    	    	    	    .append(resource)
    	    	    	    .toString()
    	    	    );
            	}
            	
            	// Only the first descriptor's jar sets coreBundlePath, to its parent folder, and
            	// only when no earlier step has set it. Later jars leave it unchanged.
            	String jarPath = getJarForResource(resource);
            	if(coreBundlePath == null) {
            		File jarFile = new File(jarPath);
            		coreBundlePath = jarFile.getParentFile().getAbsolutePath();
            	}
            	
                TestPlugin testPlugin = new TestPlugin();
            	
                testPlugin.setName(tecd.getName());
                testPlugin.setTestExecutionContainerDescriptor(tecd);
                testPlugin.setRelativeClasspathRoot(jarPath);
                
            	// Project plugins run against the test project's own compiled classes and
            	// libraries, so the jar-based classpath root is replaced.
            	if(tecd.isProjectPlugin()) {
            		
            		//set relative classpath root to the project path
                    testPlugin.setRelativeClasspathRoot(testProject.getRelativePathRoot());
            		
                    //overwrite 'testApiPackage' option(s)
	                File binDirectory = new File(projectPath, "bin");
	                List<String> packagePaths = new ArrayList<>();
	                // Collects package folders under the project's bin folder; each becomes a
	                // testApiPackage container parameter.
	                findPackagePaths(binDirectory, packagePaths);
	                
	                String binDirectoryPath = binDirectory.getAbsolutePath();
	                for(String packagePath : packagePaths) {
	                	String packageName;
	                	// With bin at /p/bin, the path /p/bin/com/acme becomes "com.acme". A path
	                	// no longer than the bin path plus a separator stands for bin itself and
	                	// is passed as "/".
	                	if(packagePath.length() > binDirectoryPath.length() + 1) {
		    	            packageName = packagePath.substring(binDirectoryPath.length() + 1);
		    	            packageName = packageName.replace(File.separatorChar, '.');
	                	} else {
	                		packageName = "/";
	                	}
	            	    tecd.addTestExecutionContainerParameter("testApiPackage", packageName);
	                }
	            	
	                //add 'classPathEntry' option(s) with project lib jars
	                File libDirectory = new File(projectPath, "lib");
	                List<String> libJars = new ArrayList<>();
	                // Each jar under the project's lib folder is added as a classPathEntry
	                // parameter of the container factory.
	                findJarPaths(libDirectory, libJars);
	                for(String libJar : libJars)
	            	    tecd.addTestExecutionContainerFactoryParameter("classPathEntry", libJar);
            	}
            	
                // Settings apply in list order, and the removals make a later matching entry
                // replace an earlier one rather than add to it.
                for(PluginProperties pluginProperties : pluginPropertiesList) {
                	if( 
                		pluginProperties.getPlugin() != null && 
                		!pluginProperties.getPlugin().equals(testPlugin.getName())
                	) {
                		continue;
                	}
                	
                	//set memory
                	if(pluginProperties.getMaxMemory() != null) {
	            	    // Drops any existing -Xmx option first, so the JVM gets a single heap
	            	    // limit. For example, maxMemory 2048 yields "-Xmx2048m".
	            	    removeFactoryParameters(tecd, "vmArg", "-Xmx.*");
	            	    tecd.addTestExecutionContainerFactoryParameter(
	            	        "vmArg", 
	            	        new StringBuilder()
	            	            .append("-Xmx")
	            	            .append(pluginProperties.getMaxMemory())
	            	            .append('m')
	            	            .toString()
	            	    );
	            	    logNameAndValue(
				    	    new StringBuilder()
				    	        .append("Set maximum memory.")
				    	        .append("  Name: ")
				    	        .append(testPlugin.getName())
				    	        .toString(), 
				    	    pluginProperties.getMaxMemory() + "m",
				    	    Project.MSG_INFO
                	    );
                	}
                	
                	//set debugging
                	if( 
                			pluginProperties.getDebugPort() != null ||
                			pluginProperties.getDebugSuspend() != null
                	) {
                		
                	    // Either debug attribute alone turns debugging on. Old debug options are
                	    // removed first so they are not repeated.
                	    removeFactoryParameters(tecd, "vmArg", "-Xdebug", "-Xrunjdwp:.*");
                	    tecd.addTestExecutionContainerFactoryParameter("vmArg", "-Xdebug");
                	    // Port 5005 with suspend true yields
                	    // "-Xrunjdwp:transport=dt_socket,server=y,address=5005,suspend=y". A port
                	    // of 0 or none leaves out the address, and a null suspend gives suspend=n.
                	    tecd.addTestExecutionContainerFactoryParameter(
                	        "vmArg", 
                	        new StringBuilder()
                	            .append("-Xrunjdwp:transport=dt_socket,server=y")
                	            .append((pluginProperties.getDebugPort() != null && pluginProperties.getDebugPort() != 0) ? ",address=" + pluginProperties.getDebugPort() : "")
                	            .append(",suspend=")
                	            .append(((pluginProperties.getDebugSuspend() != null && pluginProperties.getDebugSuspend()) ? 'y' : 'n'))
                	            .toString()
            	        );
                		
		    			if(pluginProperties.getDebugSuspend() != null)
		    			    logNameAndValue(
						    	new StringBuilder()
				    	            .append("Set debug suspend. ")
				    	            .append("  Name: ")
				    	            .append(testPlugin.getName())
				    	            .toString(), 
						    	pluginProperties.getDebugSuspend().toString(),
						    	Project.MSG_INFO
		    			    );
		    			
		    			if(pluginProperties.getDebugPort() != null)
		    			    logNameAndValue(
						    	new StringBuilder()
				    	            .append("Set debug port. ")
				    	            .append("     Name: ")
				    	            .append(testPlugin.getName())
				    	            .toString(), 
						    	pluginProperties.getDebugPort().toString(),
						    	Project.MSG_INFO
		    			    );
                	}
                }
                
                // Added only after all property overrides are applied, so the runner sees the
                // final descriptor.
                testPlugins.add(testPlugin);
                
                logNameAndValue(
			    	new StringBuilder()
	    	            .append("Loaded Test Plugin.")
	    	            .append("  Name: ")
	    	            .append(tecd.getName())
	    	            .append(".")
	    	            .toString(), 
			    	jarPath,
			    	Project.MSG_INFO
			    );
			}
		} catch (BuildException e) {
			throw e;
		} catch (Exception e) {
			throw new BuildException(new StringBuilder()
				.append("Failed to load Test Plugins.")
				.append("  Cause: ")
				.append(MessageSupport.getExceptionClassesAndMessages(e))
				.toString(), e);
		}		
    }
    
    /**
     * Removes the factory parameters with the given name whose value is empty or matches any of the specified
     * regular expressions.  If no value regexes are given then all parameters with the given name are removed.
     */
    private void removeFactoryParameters(
        TestExecutionContainerDescriptorImpl tecd, 
        String property,
        String... valueRegex
    ) {
        // A descriptor without a factory parameter list has nothing to remove.
        if(tecd.getTestExecutionContainerFactoryParameters() == null)
            return;
        
        // Iterates from the end so removing an element does not shift the elements still to be
        // visited.
        for(int i = tecd.getTestExecutionContainerFactoryParameters().size() - 1; i >= 0; i--) {
			IPropertyValue<String> pv = tecd.getTestExecutionContainerFactoryParameters().get(i);
            if(property.equals(pv.getPropertyName())) {
                boolean matched;
                // A parameter with an empty value is removed whatever the regexes are.
                if(StringUtils.isEmpty(pv.getValue())){
                    matched = true;
                } else {
                    if(valueRegex == null || valueRegex.length == 0){
                        matched = true;
                    } else {
                        matched = false;
                        for(String regex : valueRegex) {
                            // String.matches tests the whole value, so "-Xmx.*" removes "-Xmx512m"
                            // but leaves "-Dx=-Xmx1g".
                            if(pv.getValue().matches(regex)) {
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                
                if(matched)
                    tecd.getTestExecutionContainerFactoryParameters().remove(pv);
            }
        }
    }

    /**
     * @return the reportPath
     */
    public String getReportPath() {
        return reportPath;
    }
  
    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public void setFailBuildIfFailures(boolean failBuildIfFailures) {
        this.failBuildIfFailures = failBuildIfFailures;
    }
    public void setInvokeTestRunMonitor(boolean invokeTestRunMonitor) {
        // Writes the static field, so the setting outlives this task instance.
        TestCycleReportTask.invokeTestRunMonitor = invokeTestRunMonitor;
    }
    
    /**
     * Replays the extracted executions through a test runner in test-cycle mode and blocks until
     * the run finishes. It does nothing if extraction created no folder.
     */
    private void runTests(){
        if(extractFolder == null)
            return;

        ITestRunner testRunner = TestRunnerFactory.create(
            testProject,
            coreBundlePath,
            extractFolder.getAbsolutePath(),
            null,
            RunMode.TestCycle,
            null,
            null
        );
           
        //add test plugins
        for(TestPlugin testPlugin : testPlugins){
            // Plugins must be added before start so the runner can use them.
            testRunner.addTestPlugin(testPlugin);
        }
        
	    //add the test run listener        
	    testRunner.addTestRunListener(new ITestRunListener(){
	        @Override
	        public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
	        }
	
	        @Override
	        public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
	            // At the end of the run, any registered listener that is an AbstractTestRunMonitor
	            // receives the end event again. That call uses the tree built from the archives,
	            // not the root item the runner passed in.
	            if(invokeTestRunMonitor){
	                List<ITestRunListener> testRunListeners = testRunner.getTestRunListener();
	                for(ITestRunListener l : testRunListeners){
	                    if(l instanceof AbstractTestRunMonitor){
	                        l.testRunEnded(
		            	    testProject.getRuntimeConfiguration(),
		            	    TestCycleReportTask.this.rootExecutionItem
	                        );
	                    }
	                }
	            }
	
	        }
	        
	        @Override
	        public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
	        }
	
	        @Override
	        public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
	        }
	
			@Override
			public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
				//do nothing
			}
	
	        @Override
	        public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason) {
	            log(new StringBuilder()
	            	.append("Execution Item Not Executed.")
	            	.append("  Title: ")
	            	.append(executionItem.getTitle())
	            	.append(", reason: ")
	            	.append(reason).toString(),
	            	Project.MSG_VERBOSE
	            );
	        }
	        
	        @Override
	        public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason) {
	            log(new StringBuilder()
	            	.append("Execution Item Skipped.")
	            	.append("  Title: ")
	            	.append(executionItem.getTitle())
	            	.append(", reason: ")
	            	.append(skippedReason).toString(),
	            	Project.MSG_VERBOSE
	            );
	        }

	        @Override
	        public void stopTestRunOnErrorToggled(
	        	IRuntimeConfiguration runtimeConfiguration,
	            IExecutionItem executionItem,
	            boolean stopTestRunOnError
	        ) {
	        	//do nothing
	        }
	    });

	    // join blocks the task until the run completes, so the temporary folder is not deleted
	    // while the runner still reads it.
	    testRunner.start();
	    testRunner.join();
	    
        if(extractFolder != null && extractFolder.exists()) {
            try {
            	// A failed delete is only logged and does not fail the build.
            	FileSupport.deleteAll(extractFolder);
			} catch (IOException e) {
				log("Failed to delete temporary extract folder", e, Project.MSG_ERR);
			}
        }
    }

    /**
     * Builds one execution tree from every archived test case run in the test cycle folder and
     * writes it as a PDF. It sets executionPdfReport, extractFolder and rootExecutionItem for the
     * later steps. Any early return leaves extractFolder null.
     */
    private void extractTestCaseExecutions(){
        executionPdfReport = new File(reportPath);
        try{
            executionPdfReport = new File(reportPath);
            if(!executionPdfReport.isAbsolute()){
                // A relative report path is taken from the Ant project's base directory, not the
                // process working directory.
                executionPdfReport= new File(getProject().getBaseDir(), reportPath);
            }
            if (executionPdfReport.isDirectory()) {
                // A path that names an existing folder gets the fixed file name
                // Test_Cycle_Report.pdf inside it.
                executionPdfReport = new File(executionPdfReport,"Test_Cycle_Report.pdf");
            }
            if (!executionPdfReport.exists()) {
                // An empty file is created ahead of the export, so an unwritable path is reported
                // here as a warning and extraction stops.
                executionPdfReport.createNewFile();
            }
        }
        catch (Exception ex){
            log(new StringBuilder()
            	.append("Error creating Report file.")
            	.append("  Path: ")
            	.append(executionPdfReport.getAbsolutePath())
            	.append(", cause: ")
            	.append(MessageSupport.getExceptionClassesAndMessages(ex))
            	.toString(),
            	ex,
                Project.MSG_WARN
            );
            return;
        }
        // Counter shared by all archives. Each artifact and each test case takes the next value,
        // so extracted names never collide.
        int uniquenessPrefix = 0;
        byte[] artifactBuffer = new byte[4096];
        
        // Maps each artifact's name in its archive to its prefixed name on disk. The map is not
        // cleared between archives, so a name resolves to the most recent archive that contained
        // it.
        Map<String, String> artifactRenameMap = new HashMap<>();
        
        // An empty result stops extraction here. No temporary folder is created and runTests is
        // skipped.
        List<FileInfo> filesToExport = TestCycleSupport.getTestCasesToExport(testCyclePath, true, true, true);
        if(CollectionSupport.isNullOrEmpty(filesToExport)){
            log(
            	"No Test Case executions were found in the Test Cycle folder",
            	Project.MSG_WARN
            );
            return;
        }
        
        final Path extractFolderPath;
        try {
			extractFolderPath = Files.createTempDirectory("ProvarTestCycleExport");
		} catch (IOException e) {
			log(
        		new StringBuilder()
        			.append("Failed to create temporary extract folder.")
        			.append("  Cause: ")
        			.append(MessageSupport.getExceptionClassesAndMessages(e))
        			.toString(), 
        		e, 
        		Project.MSG_ERR
        	);
			return;
		}
        extractFolder = extractFolderPath.toFile();
               
        // Synthetic root marked as executed. Its counts and times are the totals folded up from
        // each test case.
        rootExecutionItem = new ExecutionItemImpl(extractFolder, null, null, "root", extractFolder.getAbsolutePath());
        rootExecutionItem.setExecutionStatus(ExecutionStatus.Executed);
        
        for(FileInfo fileInfo : filesToExport){
            
            ZipInputStream zis = null;
            try{            
                // Finds or creates the folder items for this archive before its stream is opened.
                IExecutionItem parentExecutionItem = getParentExecutionItem(rootExecutionItem, testCyclePath, fileInfo);
                
                zis = new ZipInputStream(new FileInputStream(fileInfo.getFile()));
                IExecutionItem testCaseExecutionItem = null;
                // An archive holds at most one meaningful executionItem.xml; every other entry is
                // treated as an artifact file.
                for(ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()){
                    if("executionItem.xml".equals(zipEntry.getName())){                        
                        try {
							testCaseExecutionItem = extractExecutionItem(zipEntry, zis);
						} catch (Throwable t) {
							testCaseExecutionItem = null;
							log("Failed to parse Test Case execution item.  File: " + fileInfo.getFile().getAbsolutePath(), t, Project.MSG_ERR);
						}
                    }
                    else{
                        String artifactFileName = zipEntry.getName();
                        // For example, the first archive's entries a.png and b.png become 0_a.png
                        // and 1_b.png.
                        String uniqueArtifactFileName = new StringBuilder()
                            .append(uniquenessPrefix++)
                            .append("_")
                            .append(artifactFileName)
                       .toString();

                        artifactRenameMap.put(artifactFileName, uniqueArtifactFileName);
                        
                        File artifactFile = new File(extractFolder, uniqueArtifactFileName);
                        // skip entries whose names would resolve outside the extract folder
                        if(!artifactFile.getCanonicalPath().startsWith(extractFolder.getCanonicalPath() + File.separator)) {
                            continue;
                        }
                        // The stream is closed in the finally block even if a write fails. The
                        // ZipInputStream stays open for the next entry.
                        OutputStream artifactOs = new FileOutputStream(artifactFile);
                        try {
                            for(int read = zis.read(artifactBuffer); read > 0; read = zis.read(artifactBuffer)){
                                artifactOs.write(artifactBuffer, 0, read);
                            }
                        }
                        finally {
                            artifactOs.close();
                        }
                    }
                }
                
                if(testCaseExecutionItem != null) {
                    testCaseExecutionItem.setFile(fileInfo.getFile());
                    // With two artifacts already numbered, the test case prefix is "2_". Every
                    // item id in its subtree gets that prefix, so ids from different archives
                    // cannot clash.
                    String testCaseUniquenessPrefix = new StringBuilder()
                        .append(uniquenessPrefix++)
                        .append("_")
                    .toString();
                    testCaseExecutionItem.accept(new IExecutionItemVisitor() {
                        @Override
                        public boolean visit(IExecutionItem executionItem) {
                            executionItem.setId(new StringBuilder()
                                .append(testCaseUniquenessPrefix)
                                .append(executionItem.getId())
                                .toString()
                            );
                            
                            if(executionItem.getTestArtifacts() != null) {
                                for(ITestArtifactFile testArtifactFile : executionItem.getTestArtifacts()) {
                                    // Artifact references are changed to the prefixed names
                                    // written to disk. Names not in the map keep their original
                                    // values.
                                    String uniqueArtifactFileName = artifactRenameMap.get(testArtifactFile.getName());
                                    if(uniqueArtifactFileName != null) {
                                        testArtifactFile.setName(uniqueArtifactFileName);
                                        testArtifactFile.setArtifactsRelativePath(uniqueArtifactFileName);
                                    }
                                }
                            }
                            
                            // Returning true lets the visitor go on into child items, so every
                            // item in the subtree is renamed.
                            return true;
                        }
                    });
                    parentExecutionItem.addChildItem(testCaseExecutionItem);
                    // Counts are added to every ancestor up to the root. Start time keeps the
                    // earliest and end time the latest, with 0 meaning not yet set. For example, a
                    // parent started at 100 and a child at 90 give 90.
                    for(IExecutionItem parent = parentExecutionItem; parent != null; parent = parent.getParent()) {
                        parent.incrementSuccessfulCount(testCaseExecutionItem.getSuccessfulCount());
                        parent.incrementFailureCount(testCaseExecutionItem.getFailureCount());
                        parent.incrementSkippedCount(testCaseExecutionItem.getSkippedCount());
                        
                        if(parent.getStartedUtc() == 0L || parent.getStartedUtc() > testCaseExecutionItem.getStartedUtc()) {
                            parent.setStartedUtc(testCaseExecutionItem.getStartedUtc());
                        }
    
                        if(parent.getEndedUtc() == 0L || parent.getEndedUtc() < testCaseExecutionItem.getEndedUtc()) {
                            parent.setEndedUtc(testCaseExecutionItem.getEndedUtc());
                        }
                    }
                }
                        
            }
            catch (Exception ex){
                log(new StringBuilder()
                	.append("Failed to extract Test Case execution.")
                	.append("  File: ")
                	.append(fileInfo.getFile().getAbsolutePath())
                	.append(", cause: ")
                	.append(MessageSupport.getExceptionClassesAndMessages(ex))
                	.toString(), 
                	ex,
                    Project.MSG_ERR
                );
            }
            finally{
                if(zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                    	log(new StringBuilder()
                    		.append("Failed to close stream in extract Test Case execution.")
                    		.append("  File: ")
                    		.append(fileInfo.getFile().getAbsolutePath())
                    		.append(", cause: ")
                    		.append(MessageSupport.getExceptionClassesAndMessages(e))
                    		.toString(), 
                    		e,
                    		Project.MSG_ERR
                    	);		
                    }
                }
            }
        }
        //PDF reporting options.  
        AttachmentProperties attachmentProps = CollectionSupport.first(attachmentPropertiesList);
        // Only the first attachment properties entry is used. A missing entry or attribute
        // defaults to false, except all failures in the summary, which defaults to true.
        boolean includeAllFailuresInSummary = attachmentProps != null && attachmentProps.getIncludeAllFailuresInSummary() != null ? attachmentProps.getIncludeAllFailuresInSummary() : true;
        boolean includeTestCaseShowSummary = attachmentProps != null && attachmentProps.getIncludeTestCaseShowSummary() != null ? attachmentProps.getIncludeTestCaseShowSummary() : false;
        boolean includeScreenshotThumbnail = attachmentProps != null && attachmentProps.getIncludeScreenshotThumbnail() != null ? attachmentProps.getIncludeScreenshotThumbnail() : false;
        boolean includeBasicLogs =  attachmentProps != null &&  attachmentProps.getIncludeBasicLogs() != null ? attachmentProps.getIncludeBasicLogs() : false;
        boolean includeDetailLogs =  attachmentProps != null &&  attachmentProps.getIncludeDetailLogs() != null ? attachmentProps.getIncludeDetailLogs() : false;
        boolean includeTestStepTime =  attachmentProps != null &&  attachmentProps.getIncludeTestStepTime() != null ? attachmentProps.getIncludeTestStepTime() : false;
        boolean includeFullScreenShot =  attachmentProps != null &&  attachmentProps.getIncludeFullScreenShot() != null ? attachmentProps.getIncludeFullScreenShot() : false;
        boolean includeNoScreenShot =  attachmentProps != null &&  attachmentProps.getIncludeNoScreenshot() != null ? attachmentProps.getIncludeNoScreenshot() : false;
        boolean includeBdd =  attachmentProps != null &&  attachmentProps.getIncludeBdd() != null ? attachmentProps.getIncludeBdd() : false;
        boolean includeDiagnosticTrace =  attachmentProps != null &&  attachmentProps.getIncludeDiagnosticTrace() != null ? attachmentProps.getIncludeDiagnosticTrace() : false;
        boolean includeTestCasePathHierarchy =  attachmentProps != null &&  attachmentProps.getIncludeTestCasePathHierarchy() != null ? attachmentProps.getIncludeTestCasePathHierarchy() : Boolean.FALSE;
         
        try{
            TestCaseReportingOptions testCaseReportingOptions = new TestCaseReportingOptions(
                true, 
                includeAllFailuresInSummary,
                includeDiagnosticTrace,
                includeTestCaseShowSummary,
                includeScreenshotThumbnail,
                includeNoScreenShot,
                includeBasicLogs,
                includeDetailLogs,
                false,
                includeTestStepTime ,
                includeTestCasePathHierarchy,
                includeFullScreenShot,
                includeBdd
            );
            
       	    TagReportingOptions slaReportingOptions = new TagReportingOptions(false, testProject.getTagTypes());
            
       	    PdfExporter pdfExporter = new PdfExporter();
            // Artifacts are read from the extract folder, where the renamed files were written.
            pdfExporter.exportExecutionItem(
            	testProject.getRuntimeConfiguration(),
                executionPdfReport.getAbsolutePath(), 
                rootExecutionItem, 
                extractFolder.getAbsolutePath(),
                testCaseReportingOptions, 
                slaReportingOptions, 
                false, 
                "pdf", 
                null,
                null,
                0
            );
            logNameAndValue("PDF report created successfully.", executionPdfReport.getAbsolutePath(),Project.MSG_INFO);
        }
        catch(Exception e){
            // An export failure does not fail the build; the run step and email still run.
            logNameAndValue("Failed to create PDF report.", "", Project.MSG_INFO);
            e.printStackTrace();
        }
    }
    
    
    /**
     * Walks the archive's canonical folder path from the file-system root down, reusing a child
     * whose name matches each folder and creating one where none does. Archives in the same folder
     * therefore share one parent item, and folders mirror the full absolute path. Each new item's
     * id is its parent's id plus ":" and the folder name.
     */
    private IExecutionItem getParentExecutionItem(
        IExecutionItem rootExecutionItem, 
        String testCycleFolderPath, 
        FileInfo fileInfo
    ){
        List<String> parentFolderNames = new ArrayList<>();
        
        File parent = null;
        try{
        	// If canonicalisation fails, parent stays null. The loop then adds no folders and the
        	// test case hangs directly under the root.
        	parent = fileInfo.getFile().getParentFile().getCanonicalFile();
        } catch(IOException e) {
        	e.printStackTrace();
        }
        
        while(parent != null){
            // Inserting at index 0 puts names in root-to-leaf order; for a Unix path, the first
            // name is the empty name of "/".
            parentFolderNames.add(0, parent.getName());
            
            parent = parent.getParentFile();
        }        
        
        IExecutionItem result = rootExecutionItem;
        
        for(String parentFolderName : parentFolderNames){
            IExecutionItem match = null;
            if(result.getChildItems() != null){
                for(IExecutionItem childItem : result.getChildItems()){
                    // Matching is by name within one level only, so equal folder names at
                    // different depths stay separate.
                    if(parentFolderName.equals(childItem.getName())){
                        match = childItem;
                        break;
                    }
                }
            }
            if(match == null){
                match = new ExecutionItemImpl(
                    new File(result.getFile(), parentFolderName), 
                    null,
                    result, 
                    new StringBuilder()
                        .append(result.getId())
                        .append(":")
                        .append(parentFolderName)
                        .toString(),
                    null
                );
                result.addChildItem(match);
            }
            
            result = match;
        }
        
        return result;
    }
    
    /**
     * Reads the execution item XML from the current zip entry into an ExecutionItemImpl graph
     * through the shared portable class registry.
     */
    private IExecutionItem extractExecutionItem(ZipEntry zipEntry, ZipInputStream zis) throws Exception{
        
        // Add classes to the portable registry.
        if(!TestExecutionSupport.PORTABLE_CLASS_REGISTRY.containsTag("executionItem")) {
        	// Registers the three element names once per JVM. Later calls find the executionItem
        	// tag and skip this block.
        	TestExecutionSupport.PORTABLE_CLASS_REGISTRY.registerPortableClasses(
                true, 
                new IPortableClassDetails[] {
                    PortableSerializerFactory.getInstance().makePortableClassDetails(-1, "executionItem", ExecutionItemImpl.class),
                    PortableSerializerFactory.getInstance().makePortableClassDetails(-1, "logEntry", ExecutionItemLogEntryImpl.class),
                    PortableSerializerFactory.getInstance().makePortableClassDetails(-1, "artifactFile", TestArtifactFileImpl.class)
                }
            );
        }
        
        // The non-closing wrapper keeps the parser from closing the zip stream, so the remaining
        // entries can still be read.
        Document doc = XmlSupport.parse(FileSupport.nonClosingWrapper(zis), false);
        IXmlSerializer serializer = PortableSerializerFactory.getInstance().getXmlSerializer(doc, TestExecutionSupport.PORTABLE_CLASS_REGISTRY);
        // Returns the object read from the executionItem element; the caller treats a thrown error
        // as a missing test case.
        return (IExecutionItem) serializer.getPortable("executionItem"); 
    }
}
