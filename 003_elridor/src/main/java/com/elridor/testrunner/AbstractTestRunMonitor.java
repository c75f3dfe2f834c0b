package com.elridor.testrunner;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.testapi.RunMode;
import com.elridor.testrunner.ant.RunnerTask;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunMonitorService;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.java.TestRunnerSupport;

import java.util.List;

 /**
  * Base for monitors that register themselves as a listener on the runner. It tracks one top-level
  * test case at a time, and subclasses write the per-case output and the run summary.
  */
 public abstract class  AbstractTestRunMonitor implements ITestRunMonitorService, ITestRunListener {

    private ITestRunner             testRunner;
    private IRuntimeConfiguration   runtimeConfiguration;
    private String                  testArtifactsPath;
    private TestCaseExecution currentTestCaseExecution;
    private boolean isWriteExecutionItem = true;      

    @Override
    public boolean monitorTestRun(IRuntimeConfiguration runtimeConfiguration, ITestRunner testRunner) {
        List<ITestRunListener> testRunListeners = testRunner.getTestRunListener();
        for (ITestRunListener listener : testRunListeners) {
            // Only the first declared constructor is inspected. The first listener whose first
            // parameter type accepts RunnerTask supplies the static field invokeTestRunMonitor,
            // and the loop stops there. If reading that field fails, the trace is printed, the
            // scan goes on, and the flag stays true.
            if (listener.getClass().getDeclaredConstructors()[0].getParameterTypes().length != 0) {
                if (listener.getClass().getDeclaredConstructors()[0].getParameterTypes()[0].isAssignableFrom(RunnerTask.class)) {
                    try {
                        isWriteExecutionItem = listener.getClass().getDeclaredConstructors()[0].getParameterTypes()[0].getField("invokeTestRunMonitor").getBoolean(null);
                        break;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The runner gets the flag before this monitor adds itself as a listener, so both agree
        // from the first callback.
        testRunner.setIsInvokeRunnerTask(isWriteExecutionItem);
        this.testRunner                                 = testRunner;
        this.runtimeConfiguration                       = runtimeConfiguration;
        this.testRunner.addTestRunListener(this);
        this.testArtifactsPath                          = this.testRunner.getTestArtifactsPath();

        return true;
    }

    /**
     * Standard callback for ITestRunListener - Called when the statement (test case, function, generic step, other statement) starts.
     */
    @Override
    public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
        if (!TestRunnerSupport.isTopLevelTestCase(executionItem)) {
            return;
        }

        // Nested items are ignored. A new top-level start replaces any case still being tracked,
        // so its end will no longer match.
        currentTestCaseExecution = this.new TestCaseExecution(executionItem);
    }

    /**
     * Standard callback for ITestRunListener - Called when the Execution Item starts to be called.
	 * At this point the execution item is initialized but there is no status (result) so far.
     */
    @Override
    public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {

    }

    /**
     * Standard callback for ITestRunListener - Called when the execution of a statement ends. At this point there is a result (status) available
     */
    @Override
    public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
        // Matching is by identity with the tracked item. Ends of child items, or of a case that
        // was replaced, write nothing and leave the tracking as it is.
        if (currentTestCaseExecution == null || executionItem != currentTestCaseExecution.executionItem) {
            return;
        } else {
            if (isWriteExecutionItem) {
                writeTestCaseExecution(executionItem);
            }  
            currentTestCaseExecution = null;
        }
    }

    /**
     * Standard callback for ITestRunListener - Called when a statement was not executed
     */
    @Override
    public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason) {
    }

    /**
     * Standard callback for ITestRunListener - Called when the StopTestRunOnError value is toggled to either true or false
     */
    @Override
    public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, boolean stopTestRunOnError) {

    }

    /**
     * Standard callback for ITestRunListener
     */
    @Override
    public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason) {
    }

    /**
     * Standard callback for ITestRunListener indicates that the Test Run has started.
     */
    @Override
    public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
    }

    /**
     * Standard callback for ITestRunListener indicates that the test run completed and that final results are available.
     */
    @Override
    public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
        // A run with no child items produces no output at all.
        if (rootExecutionItem.getChildItems().isEmpty()) {
            return;
        }
    
        // In TestCycle mode every test case and the summary are written here, whatever the flag
        // says. In other modes cases were already written as they ended, so only the summary
        // remains, and only when the flag is set.
        if (testRunner.getRunMode() == RunMode.TestCycle) {
            writeTestItem(rootExecutionItem);
            writeTestRunSummary(rootExecutionItem);  
        } else {   
            if (isWriteExecutionItem) {
                writeTestRunSummary(rootExecutionItem);
            }      
        } 
    }

    /**
     * Recursive walk. A test case item is written without looking into its children; any other
     * item is searched for test cases below it.
     */
    private void writeTestItem(IExecutionItem rootExecutionItem) {
        List<IExecutionItem> executionItems = rootExecutionItem.getChildItems(); 
        for (IExecutionItem executionItem : executionItems) {
            if (executionItem.isTestCase()) {
                writeTestCaseExecution(executionItem);
            } else {
                writeTestItem(executionItem);   
            }
        }
    }

    public String getTestArtifactsPath() {
        return testArtifactsPath;
    }

    public IRuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    public abstract void writeTestCaseExecution(IExecutionItem executionItem);

    public abstract void writeTestRunSummary(IExecutionItem rootExecutionItem);

    /**
     * Holds the top-level item whose end should trigger writeTestCaseExecution.
     */
    private class TestCaseExecution {
        private IExecutionItem       executionItem;

        public TestCaseExecution(IExecutionItem executionItem) {
            this.executionItem = executionItem;
        }
    }

 }
