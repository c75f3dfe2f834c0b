/*
 * Runs the configure-dx target of the copied project's Ant file and checks how .testproject and
 * .secrets are rewritten for the DX user. runConfigureDx makes a new user home with an empty .sfdx
 * folder and a new install folder, requires Ant to exit 0 and returns its output. Tests change the
 * project's files beforehand to cover URL parameters and detailed output.
 */
package com.elridor.testrunner.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elridor.testrunner.InstallFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the configure-dx target of the test project's Ant file with the sfdx stand-in (stubs/sfdx)
 * on the PATH.
 */
public class ConfigureDxTaskTest {

    /**
     * A separate folder per test, so each call can make its own home and install folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pointsTheEnvironmentSalesforceConnectionAtTheScratchOrgUser() throws Exception {
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));

        // The URL is expected to carry the user and the {password} placeholder in .testproject,
        // while the password itself goes into .secrets.
        runConfigureDx(project);

        String testProject = new String(Files.readAllBytes(new File(project, ".testproject").toPath()));
        assertTrue(testProject, testProject.contains("envName=\"QA\""));
        assertTrue(testProject, testProject.contains("sf:user=qa@scratch.example;password={password};environment=OTHER;"));
        assertTrue(testProject, testProject.contains("apiLoginUrl=https://scratch.example.invalid;userLoginUrl=https://test.example.invalid"));
        String secrets = new String(Files.readAllBytes(new File(project, ".secrets").toPath()));
        assertTrue(secrets, secrets.contains(".password=Qa-Pass-2026"));
    }

    @Test
    public void urlParametersWithAnEmptyValueOrAnEqualsSignInTheValueAreKept() throws Exception {
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File projectFile = new File(project, ".testproject");
        String original = new String(Files.readAllBytes(projectFile.toPath()), StandardCharsets.UTF_8);
        // The first parameter gets an empty value, and the new second parameter has an equals sign
        // inside its value. Both must survive the rewrite, in order, after environment=OTHER.
        Files.write(projectFile.toPath(), original.replace("lightningMode=true", "lightningMode=;startUrl=/home?tab=1")
                .getBytes(StandardCharsets.UTF_8));

        runConfigureDx(project);

        String testProject = new String(Files.readAllBytes(projectFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(testProject, testProject.contains("environment=OTHER;lightningMode=;startUrl=/home?tab=1;"));
    }

    @Test
    public void detailedOutputKeepsTheScratchOrgPasswordOutOfTheBuildLog() throws Exception {
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File buildFile = new File(project, "ANT/build.xml");
        String build = new String(Files.readAllBytes(buildFile.toPath()), StandardCharsets.UTF_8);
        // Adds testOutputLevel DETAIL to the task element that carries adminUser, so command
        // output reaches the build log.
        Files.write(buildFile.toPath(), build.replace("adminUser=\"admin@scratch.example\"",
                "adminUser=\"admin@scratch.example\" testOutputLevel=\"DETAIL\"").getBytes(StandardCharsets.UTF_8));

        String output = runConfigureDx(project);

        assertTrue(output, output.contains("SFDX Command Output:"));
        // The command output is logged, but the password must appear only in .secrets and never in
        // the log.
        assertFalse(output, output.contains("Qa-Pass-2026"));
        String secrets = new String(Files.readAllBytes(new File(project, ".secrets").toPath()));
        assertTrue(secrets, secrets.contains(".password=Qa-Pass-2026"));
    }

    /** Runs configure-dx on the project, with a new user home and install folder, and gives the build output once it has succeeded. */
    private String runConfigureDx(File project) throws Exception {
        // TemporaryFolder.newFolder fails on a name that already exists, so this helper can run
        // only once per test.
        File userHome = folder.newFolder("home");
        new File(userHome, ".sfdx").mkdir();
        File home = InstallFolder.create(folder.newFolder("provar"));

        StringBuilder output = new StringBuilder();
        int status = InstallFolder.runAnt(output, project, home, Arrays.asList("-Duser.home=" + userHome), "configure-dx");

        assertEquals(output.toString(), 0, status);
        return output.toString();
    }
}
