package com.elridor.testrunner.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.testrunner.InstallFolder;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Ant file's compile target, then a run: the compiled page object and custom API of the test
 * project are found by the run's container.
 */
public class CompileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void compilesThePageObjectAndCustomApiOfTheProjectIntoBinForTheRun() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));

        StringBuilder log = new StringBuilder();
        int status = InstallFolder.runAnt(log, project, home, Arrays.asList("-Duser.home=" + folder.newFolder("user")),
                "-Dtestproject.results=" + new File(folder.getRoot(), "results"), "-Dtestcycle.path=" + folder.newFolder("cycle"), "runtests");

        assertEquals(log.toString(), 0, status);
        assertTrue(new File(project, "bin/pageobjects/HomePage.class").isFile());
        assertTrue(new File(project, "bin/customapis/Greet.class").isFile());
        assertTrue(log.toString(), log.toString().contains("Found PageObject: pageobjects.HomePage"));
        // tests/Custom/Greet.testcase calls the custom API.
        assertTrue(log.toString(), log.toString().contains("Test Case ended.  Title: Greet.testcase, failureCount: 0"));
    }
}
