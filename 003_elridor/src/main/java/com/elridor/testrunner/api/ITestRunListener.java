package com.elridor.testrunner.api;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

/**
 * Listener for events in a test runner
 */
public interface ITestRunListener {

    /**
     * Start and end of the whole run, each given the root item.
     */
    public void testRunStarted(IRuntimeConfiguration res, IExecutionItem rootItem);
    public void testRunEnded(IRuntimeConfiguration res, IExecutionItem rootItem);
    /**
     * An item was not executed because Stop on error is set to true and a previous item failed.
     * The item signalled is the first item not executed.
     */
    public void executionItemNotExecuted(IRuntimeConfiguration res, IExecutionItem rootItem, String reason);
    /**
     * An item was skipped
     */
    public void executionItemSkipped(IRuntimeConfiguration res, IExecutionItem rootItem, String reason);
    /**
     * Per item there are three hooks, named for just before the start, at the start and at the
     * end.
     */
    public void executionItemStarting(IRuntimeConfiguration res, IExecutionItem currentExecutionItem);
    public void executionItemStarted(IRuntimeConfiguration res, IExecutionItem currentExecutionItem);
    public void executionItemEnded(IRuntimeConfiguration res, IExecutionItem currentExecutionItem);
    /**
     * Stop test run on error was toggled.
     *
     * @param stopTestRunOnError true if stop on error is now on
     */
    public void stopTestRunOnErrorToggled(IRuntimeConfiguration res, IExecutionItem rootItem, boolean stopTestRunOnError);

}
