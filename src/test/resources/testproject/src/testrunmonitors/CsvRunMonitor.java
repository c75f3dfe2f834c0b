/*
 * A test run monitor that writes the run's results to TestRun.csv in the parent of the artifacts
 * folder. The runner first calls monitorTestRun, which keeps the runner and registers this object
 * as its run listener. When testRunEnded arrives, the exporter in the annotated field writes every
 * execution item and then the summary. All other listener callbacks do nothing.
 */
package testrunmonitors;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.testapi.annotations.TestRunExporter;
import com.elridor.testrunner.ITestRunExporter;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunMonitorService;
import com.elridor.testrunner.api.ITestRunner;

import java.io.File;
import java.io.FileWriter;

/**
 * A project's test run monitor: at the end of the run it exports the results as CSV, with the
 * exporter the runner hands it, to TestRun.csv beside the artifacts.
 */
public class CsvRunMonitor implements ITestRunMonitorService, ITestRunListener {

    @TestRunExporter(mimetype = "text/csv")
    private ITestRunExporter exporter;

    /**
     * Kept from monitorTestRun because testRunEnded only receives the root item, while the output
     * path comes from the runner.
     */
    private ITestRunner testRunner;

    @Override
    public boolean monitorTestRun(IRuntimeConfiguration runtimeConfiguration, ITestRunner testRunner) {
        this.testRunner = testRunner;
        testRunner.addTestRunListener(this);
        // Returning true keeps the monitor active for this run.
        return true;
    }

    public void initialize() {
    }

    @Override
    public void testRunEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
        // The parent of the artifacts path is the results folder, which is where the tests look
        // for the file.
        File csv = new File(new File(testRunner.getTestArtifactsPath()).getParentFile(), "TestRun.csv");
        try (FileWriter writer = new FileWriter(csv)) {
            // The items are written first and the summary second, into the same writer with a
            // comma separator, so the summary is always the last row.
            exporter.exportExecutionItem(runtimeConfiguration, null, rootExecutionItem, null, null, null, false, null, writer, ",", 1);
            exporter.exportExecutionSummary(rootExecutionItem, writer, ",");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void testRunStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem rootExecutionItem) {
    }

    @Override
    public void stopTestRunOnErrorToggled(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, boolean stopTestRunOnError) {
    }

    @Override
    public void executionItemNotExecuted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String reason) {
    }

    @Override
    public void executionItemSkipped(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem, String skippedReason) {
    }

    @Override
    public void executionItemStarting(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
    }

    @Override
    public void executionItemStarted(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
    }

    @Override
    public void executionItemEnded(IRuntimeConfiguration runtimeConfiguration, IExecutionItem executionItem) {
    }
}
