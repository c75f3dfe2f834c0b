package com.elridor.testrunner.api;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

/**
 * Listener for events in a test runner
 */
public interface ITestRunListener {

    /**
     * Start and end of the whole run, each given the root item.
     */
    public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootItem);
    public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootItem);
    /**
     * An item was not executed because Stop on error is set to true and a previous item failed.
     * The item signalled is the first item not executed.
     */
    public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason);
    /**
     * An item was skipped
     */
    public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason);
    /**
     * Per item there are three hooks, named for just before the start, at the start and at the
     * end.
     */
    public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem currentExecutionItem);
    public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem currentExecutionItem);
    public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem currentExecutionItem);
    /**
     * Stop test run on error was toggled.
     *
     * @param stopTestRunOnError true if stop on error is now on
     */
    public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, boolean stopTestRunOnError);

}
