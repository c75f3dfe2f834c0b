/*
 * Acts as a test run monitor: for each finished test case it builds the zip path and outcome from
 * the item, then writeZip serializes the item tree and copies in the artifact files found below
 * it. Serialization uses the shared portable class registry, and the log entry and artifact file
 * classes are registered there on first use. Exceptions from a write are printed to standard
 * output instead of propagating, so one failed write does not stop the run.
 */
package com.elridor.testrunner.testcycle;

import com.elridor.core.model.test.api.ITestProject;
import com.elridor.core.serialization.api.IPortableClassDetails;
import com.elridor.core.serialization.api.PortableSerializerFactory;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.testrunner.AbstractTestRunMonitor;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestArtifactFile;
import com.elridor.testrunner.java.ExecutionItemImpl;
import com.elridor.testrunner.java.ExecutionItemLogEntryImpl;
import com.elridor.testrunner.java.IExecutionItemVisitor;
import com.elridor.testrunner.java.TestArtifactFileImpl;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes each top-level test case execution of a run into the selected test cycle folder, as the
 * zip that TestCycleReportTask reads: at the test case's path below the tests folder, named
 * {@code <test case>-<yyyyMMdd-HHmmss>-<PASS|FAIL|SKIP>.<extension>.zip}, holding
 * executionItem.xml and the test case's artifact files. Nothing is written when no test cycle
 * folder is selected.
 */
public class TestCycleTestRunMonitorService extends AbstractTestRunMonitor {

    @Override
    public void writeTestCaseExecution(IExecutionItem executionItem) {
        try {
            // A null folder path means no test cycle is selected, and an item without a file has
            // no path below the tests folder.
            String testCycleFolderPath = getRuntimeConfiguration().getSelectedTestCycleFolderPath();
            if (testCycleFolderPath == null || executionItem.getFile() == null) {
                return;
            }

            ITestProject testProject = (ITestProject) getRuntimeConfiguration().getResourceUrlProvider();
            File testsFolder = new File(testProject.toAbsolutePath(testProject.getRelativeTestsPath()));
            // For example, tests folder /p/tests and file /p/tests/a/b.t give "a/b.t".
            String testCasePath = testsFolder.toPath().relativize(executionItem.getFile().toPath()).toString();
            // The last dot of the whole relative path is used; with no dot, the extension is empty
            // and the name ends in "..zip".
            int dotPos = testCasePath.lastIndexOf('.');
            String extension = dotPos < 0 ? "" : testCasePath.substring(dotPos + 1);
            String testCasePathWithoutExtension = dotPos < 0 ? testCasePath : testCasePath.substring(0, dotPos);
            // FAIL wins whenever anything failed; SKIP applies only when something was skipped and
            // nothing succeeded; every other case, including all counts zero, is PASS.
            String outcome = executionItem.getFailureCount() > 0 ? "FAIL"
                    : executionItem.getSkippedCount() > 0 && executionItem.getSuccessfulCount() == 0 ? "SKIP" : "PASS";
            // The start time is formatted in the JVM's default time zone.
            String dateTime = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(executionItem.getStartedUtc()));

            // For example, "a/b.t" that failed is written to <cycle
            // folder>/a/b-<yyyyMMdd>-<HHmmss>-FAIL.t.zip.
            File zipFile = new File(testCycleFolderPath, testCasePathWithoutExtension + '-' + dateTime + '-' + outcome + '.' + extension + ".zip");
            // Creates the folders that mirror the test's folders; the result is not checked, so a
            // problem shows up when the zip is opened.
            zipFile.getParentFile().mkdirs();
            writeZip(zipFile, executionItem);
        } catch (Exception ex) {
            // Any exception is printed with the test title, and the run continues.
            System.out.println("Failed to write the Test Cycle execution.  Test Case: " + executionItem.getTitle() + ", cause: "
                    + MessageSupport.getExceptionClassesAndMessages(ex));
        }
    }

    private void writeZip(File zipFile, IExecutionItem executionItem) throws IOException {
        // The registry is shared, and the presence of the logEntry tag is used to register the two
        // classes only once.
        if (!PortableSupport.PORTABLE_CLASS_REGISTRY.containsTag("logEntry")) {
            PortableSupport.PORTABLE_CLASS_REGISTRY.registerPortableClasses(true, new IPortableClassDetails[] {
                    PortableSerializerFactory.getInstance().makePortableClassDetails(-1, "logEntry", ExecutionItemLogEntryImpl.class),
                    PortableSerializerFactory.getInstance().makePortableClassDetails(-1, "artifactFile", TestArtifactFileImpl.class) });
        }
        // The XML is produced before the zip is opened, so a serialization error leaves no zip
        // behind.
        String executionItemXml = PortableSupport.toString((ExecutionItemImpl) executionItem, "executionItem");

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // executionItem.xml is always the first entry of the zip.
            zos.putNextEntry(new ZipEntry("executionItem.xml"));
            zos.write(executionItemXml.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            // The report finds each artifact by its name, so a name is stored once.
            Set<String> artifactNames = new HashSet<>();
            // Each visited item adds its artifacts, and the visitor returns true for every item.
            executionItem.accept(new IExecutionItemVisitor() {
                @Override
                public boolean visit(IExecutionItem item) {
                    for (ITestArtifactFile artifact : CollectionSupport.safeIterable(item.getTestArtifacts())) {
                        // Artifact paths are relative to the run's artifacts folder.
                        File artifactFile = new File(getTestArtifactsPath(), artifact.getArtifactsRelativePath());
                        // isFile is checked first, so a missing file does not reserve its name;
                        // for a repeated name, add returns false and the first artifact with that
                        // name is kept.
                        if (artifactFile.isFile() && artifactNames.add(artifact.getName())) {
                            try {
                                zos.putNextEntry(new ZipEntry(artifact.getName()));
                                zos.write(Files.readAllBytes(artifactFile.toPath()));
                                zos.closeEntry();
                            } catch (IOException ex) {
                                // A failed artifact is printed, and the walk continues with the
                                // remaining artifacts.
                                System.out.println("Failed to add a test artifact to the Test Cycle execution.  Artifact: "
                                        + artifactFile + ", cause: " + MessageSupport.getExceptionClassesAndMessages(ex));
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * The test cycle keeps test case executions only.
     */
    @Override
    public void writeTestRunSummary(IExecutionItem rootExecutionItem) {
    }
}
