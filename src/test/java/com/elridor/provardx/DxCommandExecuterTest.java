/*
 * Starts DxCommandExecuter through InstallFolder.runDx in a child JVM. The arguments are a JSON
 * properties string, a users JSON or "NA", and a command name; each test then checks the exit
 * status, the captured output and the files left in the project copy and results folder.
 * properties builds the base JSON, and tests splice in extra keys either by replacing its opening
 * {"provarHome" or by prefixing text after the first brace. Every test makes its own install
 * folder and project copy.
 */
package com.elridor.provardx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elridor.testrunner.InstallFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DxCommandExecuter.main in its own JVM, as the DX plug-in does; it always exits 0.
 */
public class DxCommandExecuterTest {

    /** The DX plug-in's users JSON with one user for the project's SfQa connection. */
    private static final String QA_USER = "{\"dxUsers\":[{\"result\":{\"username\":\"qa@scratch.example\",\"password\":\"Qa%2DPass\","
            + "\"instanceUrl\":\"https://scratch.example.invalid\",\"loginUrl\":\"https://test.example.invalid\",\"connection\":\"SfQa\"}}]}";

    /**
     * This folder is new for each test, so install folders, project copies and results never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The paths are inserted with File.toString as they are, so they must hold no characters that
     * need JSON escaping.
     */
    private String properties(File home, File project) {
        return "{\"provarHome\":\"" + home + "\",\"projectPath\":\"" + project + "\",\"testOutputLevel\":\"BASIC\","
                + "\"environment\":{\"testEnvironment\":\"QA\",\"webBrowser\":\"Chrome\",\"webBrowserConfig\":\"Full Screen\"}}";
    }

    @Test
    public void compileCompilesTheProjectSourcesIntoBin() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));

        StringBuilder output = new StringBuilder();
        // "NA" goes in the users slot here, where the Runtests tests that need a login pass
        // QA_USER.
        int status = InstallFolder.runDx(output, home, Collections.emptyList(),
                properties(home, project), "NA", "Compile");

        assertEquals(output.toString(), 0, status);
        // Both compiled classes must exist under bin, one from the page object source and one from
        // the custom API source.
        assertTrue(output.toString(), new File(project, "bin/pageobjects/HomePage.class").isFile());
        assertTrue(output.toString(), new File(project, "bin/customapis/Greet.class").isFile());
    }

    @Test
    public void runtestsWritesTheResultsWithTheDxUserAndTakesItsCredentialsOutAgain() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File results = new File(folder.getRoot(), "results");
        // The replacement puts resultsPath and the testCase and testPlan patterns ahead of
        // provarHome inside the same object.
        String properties = properties(home, project).replace("{\"provarHome\"", "{\"resultsPath\":\"" + results
                + "\",\"testCase\":[\"Smoke/*.testcase\"],\"testPlan\":[\"Regression/*.testinstance\"],\"provarHome\"");
        // Replace empties the results folder of an earlier run and writes into it.
        properties = "{\"resultsPathDisposition\":\"Replace\"," + properties.substring(1);
        // earlier.html is planted in an existing results folder so that the Replace disposition
        // can be checked: it must be gone after the run.
        results.mkdirs();
        File earlier = new File(results, "earlier.html");
        earlier.createNewFile();

        StringBuilder output = new StringBuilder();
        // QA_USER names the connection SfQa, so its user is applied to that connection of the
        // project.
        int status = InstallFolder.runDx(output, home, Collections.emptyList(), properties, QA_USER, "Runtests");

        assertEquals(output.toString(), 0, status);
        // The logged URL carries the {password} placeholder, not the password itself.
        assertTrue(output.toString(), output.toString().contains(
                "UpdatedUrlForConnection for connection: sf:user=qa@scratch.example;password={password};environment=OTHER;"));
        assertTrue(output.toString(), new File(results, "Index.html").isFile());
        assertFalse(earlier.exists());
        String junit = new String(Files.readAllBytes(new File(results, "JUnit.xml").toPath()));
        // Three tests with one failure are expected: the run selects both Smoke test cases and the
        // Regression plan instances.
        assertTrue(junit, junit.contains("tests=\"3\" failures=\"1\" skipped=\"0\""));
        assertTrue(junit, junit.contains("<failure message=\"{ASSERTION_FAILED}one is not two.  (expected) 1 = 2 (actual)\">"));
        assertTrue(junit, junit.contains("<property name=\"testEnvironment\" value=\"QA\"/>"));
        String secrets = new String(Files.readAllBytes(new File(project, ".secrets").toPath()));
        // After the run, .secrets must no longer hold the DX user's password.
        assertFalse(secrets, secrets.contains("Qa-Pass"));
    }

    @Test
    public void runtestsStopsOnAnExistingResultsFolderWithFailAndIncrementsWithoutADisposition() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        // This folder already exists and holds an Index.html, so the run meets an existing results
        // folder.
        File results = folder.newFolder("results");
        new File(results, "Index.html").createNewFile();
        String properties = properties(home, project).replace("{\"provarHome\"",
                "{\"resultsPath\":\"" + results + "\",\"testCase\":[],\"testPlan\":[],\"provarHome\"");
        // results(1) is the name the run is expected to use when it increments past the existing
        // folder.
        File incremented = new File(folder.getRoot(), "results(1)");

        StringBuilder output = new StringBuilder();
        // With Fail, the run logs a creation error but the process still ends with status 0, and
        // no incremented folder is made.
        int status = InstallFolder.runDx(output, home, Collections.emptyList(),
                "{\"resultsPathDisposition\":\"Fail\"," + properties.substring(1), "NA", "Runtests");
        assertEquals(output.toString(), 0, status);
        assertTrue(output.toString(), output.toString().contains("Error creating results directory."));
        assertFalse(incremented.exists());

        // Clearing the buffer keeps the second run's assertions from matching text from the first
        // run.
        output.setLength(0);
        // The same properties without any resultsPathDisposition key make the run write into
        // results(1).
        status = InstallFolder.runDx(output, home, Collections.emptyList(), properties, "NA", "Runtests");
        assertEquals(output.toString(), 0, status);
        assertTrue(output.toString(), new File(incremented, "Artifacts").isDirectory());
        // A value logged beside its name.
        assertTrue(output.toString(), output.toString().contains("INFO: Test Environment. QA"));
    }

    @Test
    public void metadataRunsItsTemporaryTestCaseAndRemovesIt() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        String properties = properties(home, project).replace("{\"provarHome\"", "{\"connectionName\":\"SfQa\",\"provarHome\"");

        StringBuilder output = new StringBuilder();
        int status = InstallFolder.runDx(output, home, Collections.emptyList(), properties, "NA", "Metadata");

        assertEquals(output.toString(), 0, status);
        // The temporary test case is expected under tests in the project; its absolute path is
        // logged, and it must be deleted after the run.
        File testCase = new File(project, "tests/dxtemp.testcase");
        assertTrue(output.toString(), output.toString().contains("Temp file On Default Location: " + testCase.getAbsolutePath()));
        assertFalse(testCase.exists());
    }

    @Test
    public void runtestsTakesTheDxUserIntoAConnectionUrlWithAnEmptyValue() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File testProject = new File(project, ".testproject");
        // The securityToken value is emptied, so the connection URL holds a parameter with no
        // value; the DX user must still be written in.
        Files.write(testProject.toPath(), new String(Files.readAllBytes(testProject.toPath()))
                .replace("securityToken={securityToken}", "securityToken=").getBytes());
        String properties = properties(home, project).replace("{\"provarHome\"", "{\"resultsPath\":\""
                + new File(folder.getRoot(), "results") + "\",\"testCase\":[],\"testPlan\":[],\"provarHome\"");

        StringBuilder output = new StringBuilder();
        int status = InstallFolder.runDx(output, home, Collections.emptyList(), properties, QA_USER, "Runtests");

        assertEquals(output.toString(), 0, status);
        assertTrue(output.toString(), output.toString().contains(
                "UpdatedUrlForConnection for connection: sf:user=qa@scratch.example;password={password};environment=OTHER;"));
    }

    @Test
    public void aMissingOrUnknownCommandIsLoggedAndTheProcessStillExitsNormally() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));

        StringBuilder output = new StringBuilder();
        // The command argument is left out. The expected message shows an empty command name and
        // an ArrayIndexOutOfBoundsException, yet the exit status is still 0.
        int status = InstallFolder.runDx(output, home, Collections.emptyList(),
                properties(home, project), "NA");
        assertEquals(output.toString(), 0, status);
        assertTrue(output.toString(), output.toString().contains("Error while executing command. Command Name: , cause: [ArrayIndexOutOfBoundsException"));

        output.setLength(0);
        status = InstallFolder.runDx(output, home, Collections.emptyList(),
                properties(home, project), "NA", "Deploy");
        assertEquals(output.toString(), 0, status);
        assertTrue(output.toString(), output.toString().contains("Error while executing command. Command Name: Deploy, cause: [IllegalArgumentException"));
    }
}
