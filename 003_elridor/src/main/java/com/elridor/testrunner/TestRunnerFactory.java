package com.elridor.testrunner;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.support.java.ILicenseDetailsProvider;
import com.elridor.core.testapi.RunMode;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.java.TestRunnerImpl;

public class TestRunnerFactory {

    
    /**
     * Construct test runner with the given arguments.
     * 
     * coreBundlePath is the path to the folder which contains the Provar core
     * jars (including com.elridor.testrunner_*.jar).
     * <ul>
     * <li>For ANT, this is the Provar installation /lib folder
     * <li>For Eclipse, this is the Provar Development Environment's folder
     * containing all the plugins.
     * </ul>
     * 
     * testArtifactsPath is the absolute path where Provar artifacts (such as log
     * files, screenshots, etc.) are to be saved during the Test Run.
     * 
     * @param testProject ITestProject for the Test Run
     * @param coreBundlePath absolute path to the folder containing Provar Jars
     * @param testArtifactsPath absolute path where Provar artifacts should be
     * stored
     * @param licenseDetailsProvider not passed on to the test runner
     * @return ITestRunner instance
     */
    public static ITestRunner create(ITestProject testProject, String coreBundlePath,
            String testArtifactsPath, ILicenseDetailsProvider licenseDetailsProvider, RunMode runMode, ITestRunner.StepMode stepMode, String stepTestItemId) {

        // The license details provider is never used: null goes in its place, so the runner is
        // built the same whatever provider the caller passes. Run mode, step mode and step item id
        // are passed through unchanged.
        return new TestRunnerImpl(testProject, coreBundlePath, testArtifactsPath, null, runMode,stepMode,stepTestItemId);
    }

}
