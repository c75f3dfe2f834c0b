/*
 * Drives a Debug-mode test run step by step and checks that jumping back re-runs steps without
 * counting the test case twice. The createRunner method builds a Loops test case and a runner with
 * three proxy listeners. Those listeners fill thread-safe collections: pauses feeds nextPause, log
 * feeds the failure messages, and started records each item that starts. The tests then steer the
 * runner with pause, stepForwards, jumpTo and resume, and read variable values from snapshots. The
 * runner is a field so that the @After method can cancel a run that a failing assertion left
 * alive.
 */
package com.elridor.testrunner.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueSnapshotValue;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.java.TestClauseImpl;
import com.elridor.core.model.test.java.TestModelFactory;
import com.elridor.core.support.expression.ExpressionSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.java.TestExecutionContainerDescriptorImpl;
import com.elridor.testrunner.InstallFolder;
import com.elridor.testrunner.TestRunnerFactory;
import com.elridor.testrunner.ant.TestPlugin;
import com.elridor.testrunner.ant.TestProject;
import com.elridor.testrunner.api.IExecutionItem;
import com.elridor.testrunner.api.ITestDebugListener;
import com.elridor.testrunner.api.ITestOutputListener;
import com.elridor.testrunner.api.ITestRunListener;
import com.elridor.testrunner.api.ITestRunner;
import com.elridor.testrunner.support.PortableSupport;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.exception.ExceptionUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Debugs a run as the IDE does: a Debug-mode runner from TestRunnerFactory on the small test
 * project, with the bundled plug-in's container JVM, driven through ITestRunner and watched
 * through an ITestDebugListener.
 */
public class TestRunnerDebugTest {

    /**
     * Step ids are this test case id plus ":" and the step number, so LOOPS + ":6" is the
     * assertion.
     */
    private static final String LOOPS = "root:tests:Steps:Loops.testcase";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the debug listener on the runner's threads and drained by nextPause; a blocking
     * queue lets the test wait for the next pause without busy polling.
     */
    private final BlockingQueue<IExecutionItem> pauses = new LinkedBlockingQueue<>();
    /**
     * Synchronized because output arrives from other threads; log() also locks it while copying
     * the tail.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> started = Collections.synchronizedList(new ArrayList<>());
    private ITestRunner runner;

    @After
    public void cancelTheRun() {
        // A run that already ended is left alone, so this is harmless after tests that joined
        // their runner.
        if (runner != null && runner.isAlive()) {
            runner.cancel(10000);
        }
    }

    @Test
    public void jumpToAnEarlierStepPausesThereAndRunsItAgain() throws Exception {
        // With joined set to "-" and the letters a to d appended in turn, the assertion expects
        // "-abcd" and passes.
        createRunner("-abcd");
        // Pausing before start makes the first pause land on the test case itself, before step 1.
        runner.pause();
        runner.start();
        IExecutionItem testCase = nextPause(runner);
        assertEquals("The first pause: " + log(), LOOPS, testCase == null ? null : testCase.getId());
        // Steps forwards, into the ForEach iterations, up to the assertion.
        IExecutionItem paused = testCase;
        // The loop walks through every ForEach iteration to the assertion; the 30-step bound turns
        // a run that never gets there into a failure instead of a hang.
        for (int steps = 0; !paused.getId().equals(LOOPS + ":6"); steps++) {
            assertTrue("Never paused at the assertion: " + log(), steps < 30);
            runner.stepForwards();
            paused = nextPause(runner);
            assertNotNull("The run did not pause after stepForwards: " + log(), paused);
        }
        // At this point the ForEach has run all four iterations.
        assertEquals("-abcd", value(runner, "joined"));

        // Back to step 2: the run pauses there, before it runs again.
        runner.jumpTo(LOOPS + ":2", false, false);
        paused = nextPause(runner);
        assertNotNull("After jumpTo step 2 the run did not pause again (run ended: " + !runner.isAlive() + "): " + log(), paused);
        assertEquals(log(), LOOPS + ":2", paused.getId());
        assertTrue(log(), log.contains("INFO: {DEBUG_PAUSE}Pausing for Step To"));
        assertEquals("-abcd", value(runner, "joined"));

        // Step 2 runs again: at the ForEach, joined is "-" again.
        runner.stepForwards();
        paused = nextPause(runner);
        assertEquals(log(), LOOPS + ":3", paused == null ? null : paused.getId());
        assertEquals("-", value(runner, "joined"));

        runner.resume();
        runner.join(120000);
        assertFalse("The run did not end: " + log(), runner.isAlive());
        // Steps 2 and 6 each started twice, once on the first pass and once after the jump.
        assertEquals(started.toString(), 2, Collections.frequency(started, LOOPS + ":2"));
        assertEquals(started.toString(), 2, Collections.frequency(started, LOOPS + ":6"));
        // The test case counted once, as successful, up to the root.
        assertEquals(log(), 1, testCase.getSuccessfulCount());
        assertEquals(log(), 0, testCase.getFailureCount());
        assertEquals(log(), 1, runner.getRootExecutionItem().getSuccessfulCount());
        assertEquals(log(), 0, runner.getRootExecutionItem().getFailureCount());
    }

    /**
     * Pause on error pauses the test case after its last step; the jump restarts it in the same
     * scope, from step 2, and the test case is counted once.
     */
    @Test
    public void jumpToAStepAfterPauseOnErrorRunsOnFromThere() throws Exception {
        // The expected value "-abcdX" never matches, so the assertion fails and, under pause on
        // error, the run pauses on the test case.
        createRunner("-abcdX");
        runner.start();
        IExecutionItem paused = nextPause(runner);
        assertEquals(log(), LOOPS, paused == null ? null : paused.getId());
        runner.jumpTo(LOOPS + ":2", false, false);
        paused = nextPause(runner);
        assertEquals(log(), LOOPS + ":2", paused == null ? null : paused.getId());
        runner.resume();
        // After the re-run from step 2 the assertion fails again, and the run pauses on the test
        // case a second time.
        assertEquals(log(), LOOPS, nextPause(runner).getId());
        runner.resume();
        runner.join(120000);
        assertFalse("The run did not end: " + log(), runner.isAlive());
        assertEquals(started.toString(), 2, Collections.frequency(started, LOOPS + ":6"));
        // The two failed passes count as a single failure at the root.
        assertEquals(log(), 0, runner.getRootExecutionItem().getSuccessfulCount());
        assertEquals(log(), 1, runner.getRootExecutionItem().getFailureCount());
    }

    /** A Debug-mode runner on a copy of the test project with the Loops test case, asserting the expected value. */
    private void createRunner(String expected) throws Exception {
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject")).getCanonicalFile();
        File lib = new File(InstallFolder.create(folder.newFolder("provar")), "lib");
        // Ids in tree order: Split 1, joined = "-" 2, ForEach 3 (clause 4, append 5), assertion 6.
        File loops = new File(project, "tests/Steps/Loops.testcase");
        // The Steps folder may not exist in the copied project, so it is created before the file
        // is saved.
        loops.getParentFile().mkdirs();
        PortableSupport.savePortable(loops, loopsTestCase(expected), "testCase");

        TestProject testProject = PortableSupport.loadPortable(new File(project, ".testproject"), TestProject.class, "testProject");
        testProject.setRelativePathRoot(project.getPath());
        testProject.setCoreBundlePath(lib.getPath());
        testProject.setTestProjectCachePath(folder.newFolder("cache").getPath());
        testProject.setSelectedTestEnvironmentName("QA");
        // Debug mode is what makes pause, stepForwards, jumpTo and value snapshots available on
        // this runner.
        runner = TestRunnerFactory.create(testProject, lib.getPath(), folder.newFolder("artifacts").getPath(), null,
                RunMode.Debug, null, null);
        runner.addTestPlugin(bundledPlugin(project));
        // The third argument of testExecutionPaused is the item the run stopped at.
        runner.addTestDebugListener(listener(ITestDebugListener.class, (name, args) -> {
            if ("testExecutionPaused".equals(name)) {
                pauses.add((IExecutionItem) args[2]);
            }
        }));
        // The output of the run and of the container: level, message and cause.
        runner.addTestOutputListener(listener(ITestOutputListener.class, (name, args) -> log.add(args[3] + ": " + args[7]
                + (args[8] == null ? "" : " " + ExceptionUtils.getStackTrace((Throwable) args[8])))));
        // The second argument of executionItemStarting is the item that is starting; its id is
        // recorded so the tests can count re-runs.
        runner.addTestRunListener(listener(ITestRunListener.class, (name, args) -> {
            if ("executionItemStarting".equals(name)) {
                started.add(((IExecutionItem) args[1]).getId());
            }
        }));
        // The file is added only after all listeners are in place, so no pause or start event is
        // missed once the test calls start.
        runner.addTestFile(loops);
    }

    /** The next item the run pauses at, or null when it ends or does not pause within two minutes. */
    private IExecutionItem nextPause(ITestRunner runner) throws InterruptedException {
        // The queue is polled once a second for up to two minutes. If the runner dies in between,
        // one last poll picks up a pause queued just before the end; otherwise the method returns
        // null.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end;) {
            IExecutionItem paused = pauses.poll(1, TimeUnit.SECONDS);
            if (paused != null || !runner.isAlive()) {
                return paused != null ? paused : pauses.poll();
            }
        }
        return null;
    }

    /** The last lines of the run's output, for the failure messages. */
    private String log() {
        // Keeps the last 40 lines. The lock is needed because String.join iterates the subList,
        // which the synchronized wrapper does not guard on its own.
        synchronized (log) {
            return "\n" + String.join("\n", log.subList(Math.max(0, log.size() - 40), log.size()));
        }
    }

    /**
     * Takes a fresh snapshot and returns the Java value of the first variable with that name. It
     * returns null when no variable has that name.
     */
    private static Object value(ITestRunner runner, String name) {
        for (IValueSnapshotValue value : runner.takeValueSnapshot(false, null).getVariableValues()) {
            if (name.equals(value.getValueName())) {
                return TypeSupport.toJavaValue(value.getValue());
            }
        }
        return null;
    }

    /** Splits "a,b,c,d" into letters, sets joined to "-", appends each letter, asserts the expected value. */
    private static ITestCase loopsTestCase(String expected) throws Exception {
        // Each pass of the ForEach puts one element of letters into letter, and the substeps
        // clause appends that letter to joined.
        IApiCall forEach = step("control.ForEach", "list", "{letters}", "valueName", "letter");
        TestClauseImpl substeps = new TestClauseImpl("substeps");
        substeps.setTestItems(Arrays.asList(step("control.SetValues", "values", values("joined", "{joined}{letter}"))));
        forEach.addTestClause(substeps);
        ITestCase testCase = TestModelFactory.makeTestCase();
        testCase.setTestItems(Arrays.asList(
                step("string.Split", "input", "a,b,c,d", "separator", ",", "resultName", "letters"),
                step("control.SetValues", "values", values("joined", "-")),
                forEach,
                step("AssertValues", "expectedValue", expected, "actualValue", "{joined}", "comparisonType", "EqualTo")));
        testCase.checkTestItemIds();
        return testCase;
    }

    /**
     * The arguments come in name and value pairs. A value that is already an IValue is used as it
     * is; any other value must be a String and is parsed as an expression, so "{letters}" becomes
     * a variable reference. For example, "string.Split" becomes the API id
     * com.elridor.plugins.bundled.apis.string.Split.
     */
    private static IApiCall step(String api, Object... args) throws Exception {
        IApiCall apiCall = TestModelFactory.makeApiCall("com.elridor.plugins.bundled.apis." + api);
        for (int i = 0; i < args.length; i += 2) {
            IValue value = args[i + 1] instanceof IValue ? (IValue) args[i + 1] : ExpressionSupport.parse(null, (String) args[i + 1], false);
            apiCall.addArgument(TestModelFactory.makeArgument(value, (String) args[i]));
        }
        return apiCall;
    }

    /**
     * Builds the SetValues argument: a list with one entry that names the variable path, the value
     * expression and the Test scope.
     */
    private static IValue values(String path, String value) throws Exception {
        return ValueFactory.makeValueListValue(Arrays.asList(ValueFactory.makeNamedValueListValue(Arrays.asList(
                ValueFactory.makeNamedValue("valuePath", ValueFactory.makeValue(path)),
                ValueFactory.makeNamedValue("value", ExpressionSupport.parse(null, value, false)),
                ValueFactory.makeNamedValue("valueScope", ValueFactory.makeValue("Test"))), -1, -1)));
    }

    /** The bundled plug-in from provar-plugin.xml on the class path, a project plug-in as the Ant task loads it. */
    private static TestPlugin bundledPlugin(File project) throws Exception {
        TestExecutionContainerDescriptorImpl descriptor;
        // The descriptor is read from the class path, and the stream is closed before the plug-in
        // is built.
        try (InputStream in = TestRunnerDebugTest.class.getClassLoader().getResourceAsStream("provar-plugin.xml")) {
            descriptor = PortableSupport.loadPortable(in, TestExecutionContainerDescriptorImpl.class, "testExecutionContainerDescriptor");
        }
        TestPlugin plugin = new TestPlugin();
        plugin.setName(descriptor.getName());
        plugin.setTestExecutionContainerDescriptor(descriptor);
        // Class path entries of the plug-in resolve against the project folder.
        plugin.setRelativeClasspathRoot(project.getPath());
        return plugin;
    }

    /** A listener of the given type on which every call goes to onCall, with the method's name and arguments. */
    private static <T> T listener(Class<T> type, BiConsumer<String, Object[]> onCall) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Calls to Object methods are answered here: equals compares identity, hashCode uses
            // the identity hash, and toString returns the interface's simple name. This lets the
            // runner keep and compare the proxies as it would ordinary listeners.
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // Every listener method is void, so null is a valid return value for any call that is
            // forwarded.
            onCall.accept(method.getName(), args);
            return null;
        }));
    }
}
