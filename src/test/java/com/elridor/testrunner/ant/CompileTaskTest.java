package com.elridor.testrunner.ant;

import static org.junit.Assert.assertTrue;

import com.elridor.testrunner.InstallFolder;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompileTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void compilesThePageObjectAndCustomApiOfTheProjectIntoBin() throws Exception {
        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));

        CompileTask task = new CompileTask();
        Project antProject = new Project();
        antProject.init();
        task.setProject(antProject);
        task.setProvarHome(home.getAbsolutePath());
        task.setProjectPath(project.getAbsolutePath());
        task.execute();

        assertTrue(new File(project, "bin/pageobjects/HomePage.class").isFile());
        assertTrue(new File(project, "bin/customapis/Greet.class").isFile());
    }
}
