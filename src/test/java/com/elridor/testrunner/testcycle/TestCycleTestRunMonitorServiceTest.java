package com.elridor.testrunner.testcycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.TestArtifactType;
import com.elridor.core.model.test.java.TestCycleSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.testrunner.InstallFolder;
import com.elridor.testrunner.TestRunnerFactory;
import com.elridor.testrunner.ant.TestCycleReportTask;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.java.ExecutionItemImpl;
import com.elridor.testrunner.java.TestArtifactFileImpl;
import com.elridor.testrunner.loggers.TestRunOverviewHtmlLogger;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCycleTestRunMonitorServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheTestCaseZipsThatTheTestCycleReportMergesIntoOnePdf() throws Exception {
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        File cycle = folder.newFolder("cycle");
        File artifacts = folder.newFolder("Artifacts");
        Files.write(new File(artifacts, "screen.png").toPath(), new byte[] { 1, 2, 3 });

        TestProject testProject = PortableSupport.loadPortable(new File(project, ".testproject"), TestProject.class, "testProject");
        testProject.setRelativePathRoot(project.getAbsolutePath());
        testProject.setTestCycleFolderPath(cycle.getAbsolutePath());
        // As in a run: the runner has its listeners (the HTML loggers) when the monitors join.
        ITestRunner testRunner = TestRunnerFactory.create(testProject, null, artifacts.getAbsolutePath(), null, RunMode.Run, null, null);
        new TestRunOverviewHtmlLogger(testRunner, testProject, folder.newFolder("results"));
        TestCycleTestRunMonitorService monitor = new TestCycleTestRunMonitorService();
        monitor.monitorTestRun(testProject.getRuntimeConfiguration(), testRunner);

        File testCaseFile = new File(project, "tests/Smoke/Failing.testcase");
        ExecutionItemImpl executionItem = new ExecutionItemImpl(testCaseFile, testProject.loadTestCase(testCaseFile), null, "root:1",
                artifacts.getAbsolutePath());
        executionItem.setStartedUtc(System.currentTimeMillis());
        executionItem.incrementFailureCount(1);
        TestArtifactFileImpl screenshot = new TestArtifactFileImpl();
        screenshot.setName("screen.png");
        screenshot.setArtifactsRelativePath("screen.png");
        screenshot.setTestArtifactType(TestArtifactType.ScreenShot);
        executionItem.addTestArtifact(screenshot);
        monitor.writeTestCaseExecution(executionItem);

        List<TestCycleSupport.FileInfo> executions = TestCycleSupport.getTestCasesToExport(cycle.getAbsolutePath(), true, true, true);
        assertEquals(1, executions.size());
        TestCycleSupport.FileInfo execution = executions.get(0);
        assertEquals("Failing", execution.getTestCaseName());
        assertTrue(execution.isFailure());
        assertTrue(execution.matchesRelativeTestCasePath(cycle, "Smoke/Failing.testcase"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(execution.getFile())) {
            Collections.list(zip.entries()).forEach(entry -> entries.add(entry.getName()));
        }
        assertEquals(List.of("executionItem.xml", "screen.png"), entries);

        File report = new File(folder.getRoot(), "Test_Cycle_Report.pdf");
        TestCycleReportTask task = new TestCycleReportTask();
        Project antProject = new Project();
        antProject.init();
        task.setProject(antProject);
        task.setTaskType("Test-Cycle-Report");
        task.setProvarHome(InstallFolder.create(folder.newFolder("provar")).getAbsolutePath());
        task.setUserHome(folder.newFolder("user").getAbsolutePath());
        task.setProjectPath(project.getAbsolutePath());
        task.setTestCyclePath(cycle.getAbsolutePath());
        task.setReportPath(report.getAbsolutePath());
        task.execute();
        assertTrue(report.length() > 1000);
    }
}
