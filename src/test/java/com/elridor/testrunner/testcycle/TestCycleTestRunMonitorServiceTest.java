/*
 * Runs the project's Ant file with a test-cycle folder and checks what ends up there and in the
 * results folder. The first test runs the runtests and testcycle-report targets in one Ant call.
 * It expects one zip per test case, each holding executionItem.xml, and a merged PDF in the
 * results folder. The second test checks that a log entry's logged time survives a round trip
 * through its XML form.
 */
package com.elridor.testrunner.testcycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.test.java.TestCycleSupport;
import com.elridor.testrunner.InstallFolder;
import com.elridor.testrunner.api.IExecutionItemLogEntry;
import com.elridor.testrunner.java.ExecutionItemLogEntryImpl;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run of the Ant file with a test-cycle path writes a zip per test case; the Test-Cycle-Report
 * target merges them into one PDF.
 */
public class TestCycleTestRunMonitorServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRunWritesTheTestCaseZipsThatTheTestCycleReportMergesIntoOnePdf() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File cycle = folder.newFolder("cycle");
        File results = new File(folder.getRoot(), "results");

        StringBuilder log = new StringBuilder();
        // Both targets run in one Ant call, so the report target merges the zips that the run has
        // just written.
        int status = InstallFolder.runAnt(log, project, home, Arrays.asList("-Duser.home=" + folder.newFolder("user")),
                "-Dtestproject.results=" + results, "-Dtestcycle.path=" + cycle, "runtests", "testcycle-report");

        assertEquals(log.toString(), 0, status);
        List<String> executions = new ArrayList<>();
        // Each entry found in the cycle folder contributes its test case name and its outcome to
        // the list checked below.
        for (TestCycleSupport.FileInfo execution : TestCycleSupport.getTestCasesToExport(cycle.getAbsolutePath(), true, true, true)) {
            executions.add(execution.getTestCaseName() + (execution.isFailure() ? " failed" : " passed"));
            try (ZipFile zip = new ZipFile(execution.getFile())) {
                assertTrue(execution.getFile().getName(), Collections.list(zip.entries()).stream().anyMatch(e -> e.getName().equals("executionItem.xml")));
            }
        }
        // Sorted because the order in which the files are found is not fixed.
        Collections.sort(executions);
        assertEquals(Arrays.asList("Failing failed", "Greet passed", "Passing passed"), executions);
        // A length above 1000 bytes separates a real merged report from an empty or truncated
        // file.
        assertTrue(log.toString(), new File(results, "Test_Cycle_Report.pdf").length() > 1000);
    }

    @Test
    public void aLogEntryKeepsTheTimeItWasLoggedAtThroughItsXml() {
        String xml = PortableSupport.toString(new ExecutionItemLogEntryImpl(1500000000000L, IExecutionItemLogEntry.LogLevel.Info,
                IExecutionItemLogEntry.MessageType.General, "Logged in", null, null), "logEntry");

        // The timestamp passed to the constructor must come back unchanged from getLoggedUtc after
        // XML parsing.
        assertEquals(xml, 1500000000000L, PortableSupport.fromString(xml, ExecutionItemLogEntryImpl.class, "logEntry").getLoggedUtc());
    }
}
