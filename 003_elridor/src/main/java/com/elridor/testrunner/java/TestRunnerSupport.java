/*
 * Static helpers that classify items in an execution tree, collect the failure log entries below
 * an item, turn java.util.logging output into item log entries, and write a JUnit XML report. The
 * report is built in two phases: the addJunitTestState methods append one JUnitTestCaseState per
 * top-level test case to a list the caller owns, as items are skipped or end, and
 * createJunitXMLReport later renders that list into resultsDir/JUnit.xml. The version check reads
 * the same resource twice, once through a class loader and once from the test runner plugin of the
 * install, and fails unless the two trimmed strings are equal.
 */
package com.elridor.testrunner.java;

import com.elridor.core.model.base.api.exceptions.ProvarVersionCreationFailedException;
import com.elridor.core.model.base.logging.TestExecutionLoggingLevel;
import com.elridor.core.model.base.logging.TestExecutionState;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestCaseCall;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.FileSupport;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.IExecutionItemLogEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Helpers shared by the runner, the Ant tasks, the DX back-end and the exporters: execution item
 * queries, failures, log entries, the JUnit report and the version check against the install.
 */
public class TestRunnerSupport {

    /**
     * Path of the version resource relative to a class loader root, a plugin folder or a jar root;
     * all three lookups use this same path.
     */
    private static final String PROVAR_VERSION_RESOURCE = TestRunnerConstants.RESOURCES_FOLDER_NAME + '/'
            + TestRunnerConstants.PROVAR_VERSION_RESOURCE_FILE_NAME;

    /**
     * All members are static, so the class is never instantiated.
     */
    private TestRunnerSupport() {
    }

    /**
     * The outcome of one top-level test case, as written to JUnit.xml.
     */
    public static class JUnitTestCaseState {
        /**
         * Report name: the item's absolute file path trimmed by the tests path and using '/'
         * separators, or the item's title when it has no file.
         */
        private String name;
        /**
         * Milliseconds, written to the report as seconds; it stays 0 for skipped cases.
         */
        private long elapsedMs;
        /**
         * A non-null value marks the case as skipped, and that takes precedence over any failure
         * state when the report is written.
         */
        private String skippedReason;
        /**
         * True when the item's failure count is above zero; the case is reported as failed when
         * this is true or failures is non-empty.
         */
        private boolean failed;
        /**
         * Failure entries of the case and of every item below it; this stays null for skipped
         * cases.
         */
        private List<IExecutionItemLogEntry> failures;
    }

    /**
     * The last entry of the folder whose name starts with the prefix, or null.
     */
    public static File findPluginFolder(File inFolder, final String namePrefix) {
        // The filter keeps every entry whose name starts with the prefix, files and folders alike,
        // so a plugin jar matches just as an unpacked plugin folder does.
        File[] matches = inFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(namePrefix);
            }
        });
        // When several entries match, the last one in the listFiles array wins, and that order is
        // whatever the file system returns rather than a sorted order.
        return CollectionSupport.last(matches);
    }

    /**
     * Compares the ProvarVersion resource seen by the class loader (the Ant or DX jars) with the
     * one in the com.elridor.testrunner_ library of the install, and returns the version.
     */
    public static String compareAntDxRunnerWithProvarLibraries(String coreBundlePath, ClassLoader classLoader,
            String mismatchMessage) throws ProvarVersionCreationFailedException {
        String actualVersion;
        // getResourceAsStream gives null when the class loader has no such resource, and
        // try-with-resources skips closing a null resource.
        try (InputStream versionStream = classLoader.getResourceAsStream(PROVAR_VERSION_RESOURCE)) {
            actualVersion = versionStream == null ? null
                    : FileSupport.readStreamAsString(versionStream, StandardCharsets.UTF_8).trim();
        } catch (IOException ex) {
            throw new ProvarVersionCreationFailedException(TestRunnerConstants.FAILED_TO_FETCH_ACTUAL_PROVAR_VERSION_MESSAGE, ex);
        }
        // A missing resource and a read failure are reported with the same message; only the read
        // failure carries a cause.
        if (actualVersion == null) {
            throw new ProvarVersionCreationFailedException(TestRunnerConstants.FAILED_TO_FETCH_ACTUAL_PROVAR_VERSION_MESSAGE);
        }

        // coreBundlePath is used as the folder that holds the plugins of the install.
        File testRunnerPlugin = findPluginFolder(new File(coreBundlePath), TestRunnerConstants.TEST_RUNNER_BUNDLE_ID_WITH_UNDERSCORE);
        if (testRunnerPlugin == null) {
            throw new ProvarVersionCreationFailedException(TestRunnerConstants.PROVAR_PLUGIN_COULD_NOT_FOUND_MESSAGE);
        }

        String expectedVersion;
        try {
            expectedVersion = readProvarVersion(testRunnerPlugin);
        } catch (IOException ex) {
            throw new ProvarVersionCreationFailedException(TestRunnerConstants.FAILED_TO_FETCH_EXPECTED_PROVAR_VERSION_MESSAGE, ex);
        }
        if (expectedVersion == null) {
            throw new ProvarVersionCreationFailedException(TestRunnerConstants.FAILED_TO_FETCH_EXPECTED_PROVAR_VERSION_MESSAGE);
        }

        // The comparison is exact and case-sensitive on trimmed text, so "2.1.0" and "2.1.0\n"
        // match, but "2.1" and "2.1.0" do not.
        if (!expectedVersion.equals(actualVersion)) {
            // A null mismatchMessage falls back to the default mismatch message.
            throw new ProvarVersionCreationFailedException(mismatchMessage == null
                    ? TestRunnerConstants.TEST_RUNNER_JAR_VERSION_MISMATCH_DEFAULT_MESSAGE : mismatchMessage);
        }
        // Both versions are equal at this point, so the returned value is also the version of the
        // install.
        return actualVersion;
    }

    /**
     * Reads the ProvarVersion resource of a plugin jar or plugin folder; null when it has none.
     */
    private static String readProvarVersion(File plugin) throws IOException {
        // An unpacked plugin folder holds the resource as a plain file; anything else is opened as
        // a zip, and a non-zip file makes ZipFile throw an IOException, which the caller turns
        // into a version exception.
        if (plugin.isDirectory()) {
            File versionFile = new File(plugin, PROVAR_VERSION_RESOURCE);
            return versionFile.isFile() ? new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim() : null;
        }
        try (ZipFile pluginJar = new ZipFile(plugin)) {
            ZipEntry versionEntry = pluginJar.getEntry(PROVAR_VERSION_RESOURCE);
            if (versionEntry == null) {
                return null;
            }
            // The entry stream is closed before the zip file, because the inner try ends first.
            try (InputStream versionStream = pluginJar.getInputStream(versionEntry)) {
                return FileSupport.readStreamAsString(versionStream, StandardCharsets.UTF_8).trim();
            }
        }
    }

    /**
     * A test case run as part of a test case call.
     */
    public static boolean isCalledTestCase(IExecutionItem executionItem) {
        // Only the direct parent is checked, so a test case whose parent is any other kind of item
        // does not count as called.
        return executionItem.getTestItem() instanceof ITestCase && executionItem.getParent() != null
                && executionItem.getParent().getTestItem() instanceof ITestCaseCall;
    }

    /**
     * A test case run for itself, not through a test case call.
     */
    public static boolean isTopLevelTestCase(IExecutionItem executionItem) {
        // Root test cases, and test cases whose parent is not a test case call, count as top
        // level.
        return executionItem.getTestItem() instanceof ITestCase && !isCalledTestCase(executionItem);
    }

    /**
     * The last step directly under a test case.
     */
    public static boolean isLastStepInTestCase(IExecutionItem executionItem) {
        IExecutionItem parent = executionItem.getParent();
        // The last child is compared by identity, and a step nested inside another step never
        // qualifies because its parent's test item is not a test case.
        return parent != null && parent.getTestItem() instanceof ITestCase
                && CollectionSupport.last(parent.getChildItems()) == executionItem;
    }

    /**
     * An entry counts as a failure if it is at Error level, or if its message type is
     * AssertionFailed at any level.
     */
    private static boolean isFailure(IExecutionItemLogEntry logEntry) {
        return logEntry.getLogLevel() == IExecutionItemLogEntry.LogLevel.Error
                || logEntry.getMessageType() == IExecutionItemLogEntry.MessageType.AssertionFailed;
    }

    /**
     * The failures logged on the item itself.
     */
    public static List<IExecutionItemLogEntry> findAllFailuresWithoutChildItems(IExecutionItem executionItem) {
        // Entries keep the order in which they were logged on the item.
        List<IExecutionItemLogEntry> failures = new ArrayList<>();
        for (IExecutionItemLogEntry logEntry : CollectionSupport.safeIterable(executionItem.getLogEntries())) {
            if (isFailure(logEntry)) {
                failures.add(logEntry);
            }
        }
        return failures;
    }

    /**
     * The failures logged on the item and on all items below it, in execution order.
     */
    public static List<IExecutionItemLogEntry> findAllFailures(IExecutionItem executionItem) {
        List<IExecutionItemLogEntry> failures = new ArrayList<>();
        addAllFailures(executionItem, failures);
        return failures;
    }

    /**
     * Depth-first pre-order: the item's own failures come first, then the full subtree of its
     * first child, then the subtree of the next child, and so on.
     */
    private static void addAllFailures(IExecutionItem executionItem, List<IExecutionItemLogEntry> failures) {
        failures.addAll(findAllFailuresWithoutChildItems(executionItem));
        for (IExecutionItem childItem : CollectionSupport.safeIterable(executionItem.getChildItems())) {
            addAllFailures(childItem, failures);
        }
    }

    /**
     * The first failure logged on the item or below it, or null.
     */
    public static IExecutionItemLogEntry findFirstFailure(IExecutionItem executionItem) {
        // Collects the failures of the whole tree before taking the first one.
        return CollectionSupport.first(findAllFailures(executionItem));
    }

    /**
     * Whether output of the given test logging level shows at the given level. Output without a
     * test logging level always shows.
     */
    public static boolean includeBasedOnLoggingLevel(TestExecutionLoggingLevel testExecutionLoggingLevel, Level level) {
        // Compares integer values: a test level that maps to 900 shows at an INFO threshold (800)
        // because 900 >= 800, but not at a SEVERE threshold (1000).
        return testExecutionLoggingLevel == null || testExecutionLoggingLevel.getLevel().intValue() >= level.intValue();
    }

    /**
     * Adds the output as a log entry of the item. logRecordType names the message type (e.g.
     * Progress); any other type is General.
     */
    public static void logTestOutputToExecutionItem(IExecutionItem executionItem, Level level, String logRecordType,
            String message, Throwable cause, TestExecutionLoggingLevel testExecutionLoggingLevel,
            TestExecutionState testExecutionState) {
        // Matches enum constant names exactly and case-sensitively; a null or unknown name keeps
        // General.
        IExecutionItemLogEntry.MessageType messageType = IExecutionItemLogEntry.MessageType.General;
        for (IExecutionItemLogEntry.MessageType type : IExecutionItemLogEntry.MessageType.values()) {
            if (type.name().equals(logRecordType)) {
                messageType = type;
            }
        }
        // The entry is linked to the item's last child at the time of logging and is stamped with
        // the current wall-clock time.
        executionItem.addLogEntry(new ExecutionItemLogEntryImpl(System.currentTimeMillis(), toLogLevel(level), messageType,
                message, cause, CollectionSupport.last(executionItem.getChildItems()), testExecutionState,
                testExecutionLoggingLevel));
    }

    /**
     * Maps by the Level's integer value into bands, so a custom level falls into the band just
     * below it: for example, 850 is under WARNING (900) but at least INFO (800), which gives Info.
     */
    private static IExecutionItemLogEntry.LogLevel toLogLevel(Level level) {
        // OFF marks an update of an earlier record (LoggingSupport.update), not an error.
        if (level != null && level.intValue() == Level.OFF.intValue()) {
            return IExecutionItemLogEntry.LogLevel.Update;
        } else if (level == null || level.intValue() >= Level.SEVERE.intValue()) {
            // Reached for a null level and for SEVERE and above; OFF also lies above SEVERE, which
            // is why it is tested first.
            return IExecutionItemLogEntry.LogLevel.Error;
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            return IExecutionItemLogEntry.LogLevel.Warning;
        } else if (level.intValue() >= Level.INFO.intValue()) {
            return IExecutionItemLogEntry.LogLevel.Info;
        } else if (level.intValue() >= Level.FINE.intValue()) {
            return IExecutionItemLogEntry.LogLevel.Debug;
        }
        // Any value below FINE (500), such as FINER, FINEST or ALL, becomes Trace.
        return IExecutionItemLogEntry.LogLevel.Trace;
    }

    /**
     * Records a skipped top-level test case. Its name is its path below testsRelPath.
     */
    public static void addJunitTestStateForExecutionItemSkipped(List<JUnitTestCaseState> states, IExecutionItem executionItem,
            String testsRelPath) {
        // Called test cases are left out, so the report has one row per test case that the run
        // started directly.
        if (!isTopLevelTestCase(executionItem)) {
            return;
        }
        JUnitTestCaseState state = makeJUnitTestCaseState(executionItem, testsRelPath);
        // A fixed reason; the elapsed time and the failures stay at their defaults.
        state.skippedReason = "Skipped";
        states.add(state);
    }

    /**
     * Records an ended top-level test case with its failures.
     */
    public static void addJunitTestStateForExecutionItemEnded(List<JUnitTestCaseState> states, IExecutionItem executionItem,
            String testsRelPath) {
        if (!isTopLevelTestCase(executionItem)) {
            return;
        }
        JUnitTestCaseState state = makeJUnitTestCaseState(executionItem, testsRelPath);
        state.elapsedMs = executionItem.getElapsedMs();
        // failed and failures are set independently, and the report treats the case as failed when
        // either one shows a failure.
        state.failed = executionItem.getFailureCount() > 0;
        state.failures = findAllFailures(executionItem);
        states.add(state);
    }

    private static JUnitTestCaseState makeJUnitTestCaseState(IExecutionItem executionItem, String testsRelPath) {
        JUnitTestCaseState state = new JUnitTestCaseState();
        String name = executionItem.getFile() == null ? executionItem.getTitle() : executionItem.getFile().getAbsolutePath();
        // The +1 drops the separator after the prefix: testsRelPath "/p/tests" and name
        // "/p/tests/a/b.t" give "a/b.t". A name equal to the prefix, or one that does not start
        // with it, is kept whole.
        if (testsRelPath != null && name.startsWith(testsRelPath) && name.length() > testsRelPath.length()) {
            name = name.substring(testsRelPath.length() + 1);
        }
        // Separators become '/', so names look the same on every operating system.
        state.name = name.replace(File.separatorChar, '/');
        return state;
    }

    /**
     * Writes resultsDir/JUnit.xml: one testsuite for the project with the properties given, one
     * testcase per state. Returns false when it can't be written.
     */
    public static boolean createJunitXMLReport(TestProject testProject, IExecutionItem rootExecutionItem, File resultsDir,
            List<JUnitTestCaseState> states, String propertiesXml) {
        int failures = 0;
        int skipped = 0;
        StringBuilder testCases = new StringBuilder();
        for (JUnitTestCaseState state : states) {
            // The name fills both the name and classname attributes, escaped for XML 1.0; time is
            // the milliseconds divided by 1000.0, so 1534 becomes 1.534.
            testCases.append("\t<testcase name=\"").append(StringEscapeUtils.escapeXml10(state.name))
                    .append("\" classname=\"").append(StringEscapeUtils.escapeXml10(state.name))
                    .append("\" time=\"").append(state.elapsedMs / 1000.0).append('"');
            // Skipped is checked first, so a skipped state is never counted as a failure.
            if (state.skippedReason != null) {
                skipped++;
                testCases.append(">\n\t\t<skipped message=\"").append(StringEscapeUtils.escapeXml10(state.skippedReason)).append("\"/>\n\t</testcase>\n");
            } else if (state.failed || !CollectionSupport.isNullOrEmpty(state.failures)) {
                failures++;
                testCases.append(">\n");
                // A case marked failed without any failure entries still gets one generic failure
                // element, so readers of the report see it as failed.
                if (CollectionSupport.isNullOrEmpty(state.failures)) {
                    testCases.append("\t\t<failure message=\"Failed\"/>\n");
                }
                for (IExecutionItemLogEntry failure : CollectionSupport.safeIterable(state.failures)) {
                    // Each message is written both in the attribute and in the element body; a
                    // null message becomes empty text.
                    String message = failure.getMessage() == null ? "" : StringEscapeUtils.escapeXml10(failure.getMessage());
                    testCases.append("\t\t<failure message=\"").append(message).append("\">").append(message).append("</failure>\n");
                }
                testCases.append("\t</testcase>\n");
            } else {
                // A passing case becomes a self-closed element.
                testCases.append("/>\n");
            }
        }

        // The suite is named after the last segment of the project path.
        String projectName = new File(testProject.getAbsoluteProjectPath()).getName();
        // Without a root item, the suite time is 0.
        long elapsedMs = rootExecutionItem == null ? 0 : rootExecutionItem.getElapsedMs();
        // All testcase text is built before the file is opened. The writer replaces any existing
        // JUnit.xml, and resultsDir must already exist, or the open fails and the method returns
        // false.
        try (Writer writer = Files.newBufferedWriter(new File(resultsDir, "JUnit.xml").toPath(), StandardCharsets.UTF_8)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // tests counts every state, skipped ones included; errors is always written as 0.
            writer.write("<testsuite name=\"" + StringEscapeUtils.escapeXml10(projectName) + "\" tests=\"" + states.size()
                    + "\" failures=\"" + failures + "\" skipped=\"" + skipped + "\" errors=\"0\" time=\"" + (elapsedMs / 1000.0) + "\">\n");
            // propertiesXml is written verbatim, so it must already be well-formed, escaped XML.
            if (propertiesXml != null) {
                writer.write(propertiesXml);
            }
            writer.write(testCases.toString());
            writer.write("</testsuite>\n");
            return true;
        } catch (IOException ex) {
            // The failure is printed and reported through the return value rather than thrown.
            ex.printStackTrace();
            return false;
        }
    }
}
