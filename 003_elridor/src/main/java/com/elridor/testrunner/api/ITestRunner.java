/*
 * Controls a test run. Listeners, plugins and test files are added through it, start begins the
 * run, join blocks until the execution thread completes and cancel takes a timeout. While a run is
 * in progress, pause, resume and the step methods drive debugging, and the can queries report
 * which of these moves are currently available. The root of the execution item tree is returned as
 * the concrete ExecutionItemImpl, while the current items are returned as IExecutionItem.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.base.api.ISnapshotValueStore;
import com.elridor.core.model.base.api.IValueManager;
import com.elridor.core.model.base.api.IValueSnapshot;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.api.ITestPlugin;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.java.PageObjectUpdate;
import com.elridor.core.testexecution.controller.api.ITestExecutionContainerManager;
import com.elridor.testrunner.java.ExecutionItemImpl;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A test runner, used to run tests.
 */
public interface ITestRunner {
    public enum StepMode {
        Continue,
        StepTo,
        StepOver,
        StepInto,
        StepOut
    }

    public void addTestDebugListener(ITestDebugListener listener);
    public void removeTestDebugListener(ITestDebugListener listener);
    public void addTestRunListener(ITestRunListener listener);
    /**
     * Despite its singular name, this returns a List of ITestRunListener.
     */
    public List<ITestRunListener> getTestRunListener();
    public void removeTestRunListener(ITestRunListener listener);
    public void addTestOutputListener(ITestOutputListener testOutputListener);
    public void removeTestOutputListener(ITestOutputListener testOutputListener);
    public void addTestArtifactListener(ITestArtifactListener testArtifactListener);
    public void removeTestArtifactListener(ITestArtifactListener testArtifactListener);
    public void setTestPlugins(List<ITestPlugin> testPlugins);
    public void addTestPlugin(ITestPlugin testPlugin);
    public ExecutionItemImpl getRootExecutionItem();
    public void addTestFile(File testFile);
    public void start();
    /**
     * Wait for the test runner to complete, blocking thread until then.
     * @return {@code true} if the test execution thread completed.
     */
    public boolean join();
    /**
     * Overload of join that takes a number of milliseconds to wait.
     */
    public boolean join(long millis);
    public boolean cancel(long timeout);
    public void setIsInvokeRunnerTask(boolean isInvokeRunnerTask);
    public boolean isAlive();
    public boolean isPaused();
    public boolean isPausing();
    public boolean isStepping();
    public boolean canStepForwards();
    public boolean canStepBackwards();
    public boolean canPause();
    public boolean canResume();
    public boolean canStop();
    public void setTestRunProperty(String name, String value);
    public void pause();
    public void stepForwards();
    public void stepBackwards();
    public void resume();
    public void stepGoto(String feedback);
    public void togglePlayPause(ITestRunner testRunner);
    public String getTestArtifactsPath();
    public int getRunId();
    public IExecutionItem getCurrentTestCaseExecutionItem();
    public IExecutionItem getCurrentExecutionItem();
    /**
     * Two jumpTo forms: one takes test items and a collection of PageObjectUpdate values, and the
     * other takes a test path string. Both take flags for including setup and teardown items and
     * return an IExecutionItem.
     */
    public IExecutionItem jumpTo(ITestItem testItem, boolean includeSetup, boolean includeTeardown, ITestItem iTestItem, Collection<PageObjectUpdate> updatedPageObjects);
    public IExecutionItem jumpTo(String testPath, boolean includeSetup, boolean includeTeardown);
    public String getRunName();
    public void testAuthoringConnectionClosed();
    /**
     * Pause-on-error and stop-on-error are toggled rather than set, so a caller reads
     * isPauseOnError or isStopTestRunOnError to learn the current value.
     * ITestDebugListener.pauseOnErrorToggled and ITestRunListener.stopTestRunOnErrorToggled carry
     * the new value.
     */
    public void togglePauseOnError();
    public boolean isPauseOnError();
    public boolean isStopTestRunOnError();
    public boolean isSkipCallableTestCases();
    public void setSkipCallableTestCases(boolean skipCallableTestCases);
    public int getProjectPluginDebugPort();
    public void setSmtpProperties(Map<String, String> smtpProperties);
    public IValueSnapshot takeValueSnapshot(boolean includeHidden, ISnapshotValueStore valueStore);
    public RunMode getRunMode();
    public IValueManager getValueManager();
    public ITestExecutionContainerManager getTestExecutionContainerManager();
    public ITestExecutionContext getTestExecutionContext();
    public void toggleStopTestRunOnError();

    /**
     * Gives access to the store in which test plan feature providers record which feature types
     * and names are available.
     */
    IProviderSupportedFeatures getProviderSupportedFeatures();
}
