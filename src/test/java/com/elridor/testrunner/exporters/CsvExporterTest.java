/*
 * Checks two exporters end to end against a copied test project. The first test runs the project's
 * Ant file and reads the CSV that the project's own run monitor writes into the results folder.
 * The second test writes a one-step test case, registers the bundled Switch API through a proxy
 * container, and exports the test case to PDF. That PDF is then turned back into text by the
 * external pdftotext tool. Each test builds its own install folder and project copy under the
 * temporary folder, so the two share no state.
 */
package com.elridor.testrunner.exporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.java.TestApiImpl;
import com.elridor.core.testexecution.controller.java.TestExecutionContainerManagerImpl;
import com.elridor.plugins.bundled.apis.Switch;
import com.elridor.testrunner.InstallFolder;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A run of the Ant file: the test project's run monitor (src/testrunmonitors/CsvRunMonitor) gets
 * the CSV exporter from the runner and writes the run to TestRun.csv. Also a test case exported to
 * PDF, read back with pdftotext.
 */
public class CsvExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRunIsExportedAsARowPerExecutionItemThenTheSummary() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        // Only a path: it is handed to Ant as testproject.results, and the CSV is expected inside
        // it once the run ends.
        File results = new File(folder.getRoot(), "results");

        StringBuilder log = new StringBuilder();
        // The user home is redirected into the temporary folder so the run reads and writes no
        // real user settings; the collected log becomes the failure message when the exit status
        // is not 0.
        int status = InstallFolder.runAnt(log, project, home, Arrays.asList("-Duser.home=" + folder.newFolder("user")),
                "-Dtestproject.results=" + results, "-Dtestcycle.path=" + folder.newFolder("cycle"), "runtests");

        assertEquals(log.toString(), 0, status);
        List<String> rows = Files.readAllLines(new File(results, "TestRun.csv").toPath());
        String tests = new File(project, "tests").getCanonicalPath();
        // For the passing test case the three counts read 1,0,0 and the message column stays
        // empty; the failing one below reads 0,0,1 followed by the assertion text.
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.startsWith("1,") && row.contains("," + tests + "/Smoke,Passing.testcase,1,0,0,,")));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.contains("," + tests
                + "/Smoke,Failing.testcase,0,0,1,,{ASSERTION_FAILED}one is not two.  (expected) 1 = 2 (actual)")));
        // The summary must be the last row because the monitor exports it after all execution
        // items have been written.
        String summary = rows.get(rows.size() - 1);
        assertTrue(summary, summary.startsWith("Summary,") && summary.endsWith(",3,0,1,4"));
    }

    @Test
    public void aTestCaseExportLeavesOutTheClausesItsApiHides() throws Exception {
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File testCase = new File(project, "tests/Switch.testcase");
        // One Switch call with a single default clause, written straight over the copied project's
        // file.
        Files.write(testCase.toPath(), ("<testCase>\n  <steps>\n"
                + "    <apiCall apiId=\"com.elridor.plugins.bundled.apis.Switch\" name=\"Switch\" testItemId=\"1\" title=\"Choose a greeting\">\n"
                + "      <clauses>\n        <clause name=\"default\" testItemId=\"2\"/>\n      </clauses>\n"
                + "    </apiCall>\n  </steps>\n</testCase>\n").getBytes(StandardCharsets.UTF_8));
        // The bundled container's Switch API, as the runner registers it.
        ITestExecutionContainer container = (ITestExecutionContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ITestExecutionContainer.class }, (proxy, method, args) -> BaseModelFactory.makeIdentifier("1"));
        // Only the Switch API is registered, and every call on the proxy container answers with
        // the identifier "1".
        new TestExecutionContainerManagerImpl().registerTestExecutionContainer(container,
                Collections.singletonList(new TestApiImpl(getClass().getClassLoader(), Switch.class)), null, null, null, null, null);
        TestProject testProject = PortableSupport.loadPortable(new File(project, ".testproject"), TestProject.class, "testProject");
        testProject.setRelativePathRoot(project.getPath());
        // The core bundle path is the lib folder of a fresh install folder, as in a real run.
        testProject.setCoreBundlePath(new File(InstallFolder.create(folder.newFolder("provar")), "lib").getPath());
        File pdf = new File(folder.getRoot(), "Switch.pdf");

        new PdfExporter().exportTestCaseAsPdf(testProject, pdf, testCase.getPath());

        // pdftotext must be on the PATH; the "-" argument sends the text to standard output. That
        // output is read to the end before waitFor, so the process cannot block on a full pipe.
        Process pdfToText = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
        String text = IOUtils.toString(pdfToText.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(0, pdfToText.waitFor());
        assertTrue(text, text.contains("Choose a greeting"));
        // The clause exists in the file, yet its title must not reach the PDF, because the Switch
        // API hides it.
        assertFalse(text, text.contains("Default"));
    }
}
