/*
 * Writes a test run as separator-delimited text: exportExecutionItem walks an execution-item tree
 * depth first and writes one row per item that has a file, then exportExecutionSummary appends a
 * totals row. Both methods use the caller's FileWriter and separator and this instance's date
 * formatter. Item rows only flush the writer, while the summary closes it, so the summary has to
 * come after every item row. Errors raised while writing are printed, not thrown.
 */
package com.elridor.testrunner.exporters;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.testrunner.ITestRunExporter;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.java.TestRunnerSupport;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class CsvExporter implements ITestRunExporter {

    /**
     * Renders epoch-millisecond times in the JVM's default time zone. SimpleDateFormat keeps
     * mutable state, so one exporter should not run on several threads at once.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Encloses a value in double quotes, doubling any quote inside it, when it contains the
     * separator, a quote or a line break, so that it stays in a single column.
     */
    private static String quoteField(String value, String sep) {
        if (value == null || !(value.contains(sep) || value.contains("\"") || value.contains("\n") || value.contains("\r"))) {
            return value;
        }
        // Example with sep ",": a,b"c becomes "a,b""c", while null or a value with none of the
        // trigger characters passes through unchanged.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean supportsMimeType(String mimeType) {
        // Case-sensitive substring test: "text/csv" matches, "text/CSV" does not, and a null
        // argument throws NullPointerException.
        return mimeType.contains("csv");
    }

    @Override
    public void exportExecutionItem(IRuntimeConfiguration runtimeConfiguration,
                                    String projectPath,
                                    IExecutionItem testRunRootExecutionitem,
                                    String projectPathHierarchy,
                                    TestCaseReportingOptions testCaseReportingOptions,
                                    TagReportingOptions tagReportingOptions,
                                    boolean manageTestrunFileSystem,
                                    String multipleResultFiles, FileWriter fileWriter, String sep, int runId) throws Exception {
        try {
            // An item with no file writes no row, and its children are skipped too, since the
            // recursion is inside this check.
            if (testRunRootExecutionitem.getFile() != null) {

                // Columns are run id, start, end, directory, file name, successful, skipped,
                // failed, an always-empty ninth column, then the first failure message; the ninth
                // column lines up with the total in the summary row.
                fileWriter.append(Integer.toString(runId)).append(sep);
                fileWriter.append(dateFormat.format(new Date(testRunRootExecutionitem.getStartedUtc()))).append(sep);
                fileWriter.append(dateFormat.format(new Date(testRunRootExecutionitem.getEndedUtc()))).append(sep);
                // A regular file is split into its canonical parent directory and its name;
                // anything else, such as a directory, puts its absolute path in column four and
                // leaves the name empty.
                if (testRunRootExecutionitem.getFile().isFile()) {
                    fileWriter.append(testRunRootExecutionitem.getFile().getCanonicalFile().getParent()).append(sep);
                    fileWriter.append(testRunRootExecutionitem.getFile().getName()).append(sep);
                } else {
                    fileWriter.append(testRunRootExecutionitem.getFile().getAbsolutePath()).append(sep);
                    fileWriter.append(sep);
                }
                fileWriter.append(Integer.toString(testRunRootExecutionitem.getSuccessfulCount())).append(sep);
                fileWriter.append(Integer.toString(testRunRootExecutionitem.getSkippedCount())).append(sep);
                fileWriter.append(Integer.toString(testRunRootExecutionitem.getFailureCount())).append(sep);
                if (testRunRootExecutionitem.hasFailures()) {
                    // Only the first failure found for this item is written, quoted to keep it in
                    // one column.
                    fileWriter.append(sep).append(quoteField(TestRunnerSupport.findFirstFailure(testRunRootExecutionitem).getMessage(), sep)).append('\n');
                } else {
                    fileWriter.append(sep).append('\n');
                }

                // Children follow their parent with the same writer and run id, giving a pre-order
                // listing.
                if (testRunRootExecutionitem.getChildItems() != null) {
                    Iterator<IExecutionItem> it = testRunRootExecutionitem.getChildItems().iterator();
                    while (it.hasNext()) {
                        IExecutionItem executionItem = it.next();
                        exportExecutionItem(runtimeConfiguration, projectPath, executionItem, projectPathHierarchy, testCaseReportingOptions, tagReportingOptions, manageTestrunFileSystem, multipleResultFiles, fileWriter, sep, runId);
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops this item's remaining fields and unvisited children, may leave a
            // partial line, and does not reach the caller.
            e.printStackTrace();
        } finally {
            // The writer is flushed on every exit; the children are written with the same writer,
            // and exportExecutionSummary, the last row, closes it.
            if (fileWriter != null)
                try {
                    fileWriter.flush();
                } catch (IOException e) {
                }
        }

    }

    @Override
    public void exportExecutionSummary(IExecutionItem testRunRootExecutionitem, FileWriter fileWriter, String sep) throws Exception {

        try {
            if (testRunRootExecutionitem.getFile() != null) {
                fileWriter.append("Summary").append(sep);
                fileWriter.append(dateFormat.format(new Date(testRunRootExecutionitem.getStartedUtc()))).append(sep);
                fileWriter.append(dateFormat.format(new Date(testRunRootExecutionitem.getEndedUtc()))).append(sep);
                fileWriter.append(sep);
                fileWriter.append(sep);
                fileWriter.append(Integer.toString(testRunRootExecutionitem.getSuccessfulCount())).append(sep);
                fileWriter.append(Integer.toString(testRunRootExecutionitem.getSkippedCount())).append(sep);
                fileWriter.append(Integer.toString(testRunRootExecutionitem.getFailureCount())).append(sep);
                // Example: 7 passed, 2 skipped and 1 failed give a total of 10.
                fileWriter.append(Integer.toString((testRunRootExecutionitem.getFailureCount() + testRunRootExecutionitem.getSkippedCount() + testRunRootExecutionitem.getSuccessfulCount()))).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null)
                try {
                    // Runs even when the root has no file and nothing was written, so the writer
                    // cannot be used afterwards.
                    fileWriter.close();
                } catch (IOException e) {
                }
        }

    }
}
