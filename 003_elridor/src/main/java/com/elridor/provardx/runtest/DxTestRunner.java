/*
 * Runs the requested tests. It prepares the context, expands the test case and test plan patterns
 * from the properties into matching files under the project's tests and plans folders, and hands
 * the combined list to the context. It then runs the tests and triggers JUnit reports. Exceptions
 * are logged rather than rethrown, and the finally block always removes the secure property
 * overrides, whether the run succeeds or fails.
 */
package com.elridor.provardx.runtest;

import com.elridor.core.support.java.MessageSupport;
import com.elridor.provardx.DxCommand;
import com.elridor.provardx.DxCommandContext;
import com.elridor.provardx.DxProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DxTestRunner implements DxCommand {
	
	private static final Logger logger = Logger.getLogger(DxTestRunner.class.getName());

	private DxCommandContext context;
	/**
	 * Created once per instance and only appended to, so a second doOperation on the same runner
	 * would still hold the files found by the first.
	 */
	private List<File> testCasesAndPlans = new ArrayList<>();
	private DxProperties dxProperties;

	@Override
	public void doOperation(DxCommandContext context) {
	    	this.context = context;
		this.dxProperties = this.context.getDxProperties();
		try {
                            context.resolveUserHome();
                         context.createResultsDirectory();
                        context.createArtifactsDirectory();
                    context.loadTestProject();
                    context.loadSecureProperties();
                    context.compareProvarDxJarVersion();
			context.loadTestPlugins();
			context.findOrCreateTestEnvironment();
			
			//Update SF connections for the required environment.
			context.updateSfConnectionsForReqEnv();
			
			// An empty list skips scanning, so a missing tests or plans folder only fails the run
			// when patterns of that kind were actually given.
			if(!dxProperties.getTestCase().isEmpty()) {
				setTestCases();
			}
			
			if(!dxProperties.getTestPlan().isEmpty()) {
				setTestPlans();
			}
			
			// Cases come before plans in the list, in the order their patterns are listed.
			context.setTestCases(testCasesAndPlans);

            context.runTests();
            context.triggerJunitReports();
		} catch (Exception e) {
		    	logger.severe("Error while running test(s) "+", cause: "+MessageSupport.getExceptionClassesAndMessages(e));
        } finally {
            context.removeSecurePropertiesForDxOverride();
        }

	}
	
	private void setTestCases() throws Exception{
		List<String> testCases = dxProperties.getTestCase();

	    String projectTestCaseDirPath = dxProperties.getProjectPath() + "/tests";
	    File projectTestCaseDir = new File(projectTestCaseDirPath);

	    if(!projectTestCaseDir.exists()) {
	    	throw new Exception("Cant find project's tests folder.");
	    }
	    
	    //Process each configured test case pattern.
	    for(String testCase : testCases) {
	    	
	    	if(testCase.indexOf("/") < 0) {
	    		addTestCases(projectTestCaseDir, testCasesAndPlans, testCase);
	    	}else {
	    		String relativeDir = testCase.substring(0,testCase.lastIndexOf("/"));
	    		String pattern = testCase.substring(testCase.lastIndexOf("/")+1);
	    		File testCaseDir = new File(projectTestCaseDir, relativeDir);
	    		// A missing subfolder is skipped without error, unlike a missing tests folder,
	    		// which throws.
	    		if(testCaseDir.exists()) {
	    			addTestCases(testCaseDir, testCasesAndPlans, pattern);
	    		}
	    	}
	    }
	}

	private void setTestPlans() throws Exception{
		List<String> testPlans = dxProperties.getTestPlan();

	    String projectTestPlanDirPath = dxProperties.getProjectPath() + "/plans";
	    File projectTestPlanDir = new File(projectTestPlanDirPath);

	    if(!projectTestPlanDir.exists()) {
	    	throw new Exception("Cant find project's plans folder.");
	    }
	    
	    //Process each configured test plan pattern.
	    for(String testPlan : testPlans) {
	    	
	    	// Plans are split the same way as cases, relative to the plans folder, and added to
	    	// the same shared list.
	    	if(testPlan.indexOf("/") < 0) {
	    		addTestCases(projectTestPlanDir, testCasesAndPlans, testPlan);
	    	}else {
	    		String relativeDir = testPlan.substring(0,testPlan.lastIndexOf("/"));
	    		String pattern = testPlan.substring(testPlan.lastIndexOf("/")+1);
	    		File testPlanDir = new File(projectTestPlanDir, relativeDir);
	    		if(testPlanDir.exists()) {
	    			addTestCases(testPlanDir, testCasesAndPlans, pattern);
	    		}
	    	}
	    }
	}
	
	/**
	 * Matches the glob only against the direct entries of baseTestCaseDir, not recursively, and
	 * adds every match, including directories.
	 */
	private void addTestCases(File baseTestCaseDir, List<File> testCases, String pattern) throws IOException {
		
		Level level = context.getLogLevel();
		
		File[] list = baseTestCaseDir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read, so the method
		// logs and adds nothing.
		if(list == null) {
			logger.log(level, "No testcases found.");
			return;
		}
		
		DirectoryStream<Path> dirStream = null;
		
		try {
			// The pattern uses the glob syntax of Files.newDirectoryStream; an invalid glob
			// throws.
			dirStream = Files.newDirectoryStream(Paths.get(baseTestCaseDir.getAbsolutePath()), pattern);
			for (Path path : dirStream) {
				logger.log(level, "Adding testcase. " + path);
				testCases.add(path.toFile());
			}	
		} finally{
			// Closes the stream even if iteration fails, releasing the open directory handle.
			if(dirStream != null) {
				dirStream.close();
			}
		}
	}
}
