package com.elridor.testrunner.exporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.testrunner.ITestRunExporter;
import com.elridor.testrunner.java.ExecutionItemImpl;
import com.elridor.testrunner.osgi.TestRunnerActivator;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesARowPerExecutionItemThenTheSummary() throws Exception {
        File project = folder.newFolder("testproject");
        File passing = new File(project, "Passing.testcase");
        File failing = new File(project, "Failing.testcase");
        passing.createNewFile();
        failing.createNewFile();
        ExecutionItemImpl root = new ExecutionItemImpl(project, null, null, "root", project.getAbsolutePath());
        ExecutionItemImpl passed = new ExecutionItemImpl(passing, null, root, "root:1", project.getAbsolutePath());
        passed.incrementSuccessfulCount(1);
        root.addChildItem(passed);
        ExecutionItemImpl skipped = new ExecutionItemImpl(failing, null, root, "root:2", project.getAbsolutePath());
        skipped.incrementSkippedCount(1);
        root.addChildItem(skipped);
        root.incrementSuccessfulCount(1);
        root.incrementSkippedCount(1);

        // The exporter a project's test run monitor gets for @TestRunExporter(mimetype = "text/csv").
        ITestRunExporter exporter = TestRunnerActivator.getTestRunExporterProviderService().provide("text/csv");
        File csv = folder.newFile("run.csv");
        FileWriter writer = new FileWriter(csv);
        exporter.exportExecutionItem(null, null, root, null, null, null, false, null, writer, ",", 7);
        exporter.exportExecutionSummary(root, writer, ",");

        List<String> rows = Files.readAllLines(csv.toPath());
        assertEquals(rows.toString(), 4, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("7,") && rows.get(1).contains(",Passing.testcase,1,0,0,"));
        assertTrue(rows.get(2), rows.get(2).contains(",Failing.testcase,0,1,0,"));
        assertTrue(rows.get(3), rows.get(3).startsWith("Summary,") && rows.get(3).endsWith(",1,1,0,2"));
    }
}
