package com.elridor.testrunner.exporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.testrunner.InstallFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run of the Ant file: the test project's run monitor (src/testrunmonitors/CsvRunMonitor) gets
 * the CSV exporter from the runner and writes the run to TestRun.csv.
 */
public class CsvExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRunIsExportedAsARowPerExecutionItemThenTheSummary() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File results = new File(folder.getRoot(), "results");

        StringBuilder log = new StringBuilder();
        int status = InstallFolder.runAnt(log, project, home, Arrays.asList("-Duser.home=" + folder.newFolder("user")),
                "-Dtestproject.results=" + results, "-Dtestcycle.path=" + folder.newFolder("cycle"), "runtests");

        assertEquals(log.toString(), 0, status);
        List<String> rows = Files.readAllLines(new File(results, "TestRun.csv").toPath());
        String tests = new File(project, "tests").getCanonicalPath();
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("1,") && row.contains("," + tests + "/Smoke,Passing.testcase,1,0,0,,")));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("," + tests
                + "/Smoke,Failing.testcase,0,0,1,,{ASSERTION_FAILED}one is not two.  (expected) 1 = 2 (actual)")));
        String summary = rows.get(rows.size() - 1);
        assertTrue(summary, summary.startsWith("Summary,") && summary.endsWith(",3,0,1,4"));
    }
}
