/*
 * Runs a whole runtests Ant build in a child JVM against an in-process JiraZephyrServer, then
 * reads back what that server recorded; three more tests exercise the resource state and mapping
 * stores directly. runPlan builds an install folder and a copied test project, patches three
 * project files by anchored string replacement, rewrites .secrets and starts Ant. assertReported
 * then inspects the server's cycles, folders, executions, stepResults and attachments maps. The
 * server field is shared by runPlan, assertReported and the @After hook that stops it. The store
 * tests use a proxy configuration rooted in the temporary folder and a connection that only has a
 * name.
 */
package com.elridor.integration.zephyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.java.ConnectionDetailsImpl;
import com.elridor.integration.core.api.ResourceMatchType;
import com.elridor.integration.core.java.ResourceMappingStoreImpl;
import com.elridor.integration.core.java.ResourceStateStoreImpl;
import com.elridor.testrunner.InstallFolder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.jira.JiraZephyrServer;

/**
 * A plan with the Zephyr reporting feature, run by the Ant runner against the JIRA/Zephyr
 * stand-in: the cycle and folder are created, the execution gets its status, the step result of
 * the BDD step is set, and the PDF report is attached.
 */
public class ZephyrReportingTest {

    /**
     * A fresh folder for each test; it holds the install folder, project copy, results, cycle and
     * user home, and it is the project path that configuration() reports.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only runPlan sets this, so it stays null in the three store tests; that is why stopServer
     * checks for null.
     */
    private JiraZephyrServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void cloudPlanRunIsReportedToZephyr() throws Exception {
        // The URL is a format pattern: String.format in runPlan fills both %1$s with the one
        // server URL, so jiraInstanceUrl and zephyrBaseUrl point at the same local server.
        String log = runPlan("ZEPHYR.CLOUD", "zephyr:cloud:projectKey=DEMO;jiraInstanceUrl=%1$s;jiraUsername=qa;zephyrBaseUrl=%1$s;zephyrUsername=qa");
        // The cloud variant's passed step status is compared as the JSON text {"id":1}, whereas
        // the server variant expects the JSON string "1"; both are matched through
        // JsonElement.toString.
        assertReported(log, "{\"id\":1}");
    }

    @Test
    public void serverPlanRunIsReportedToZephyr() throws Exception {
        String log = runPlan("ZEPHYR.SERVER", "zephyr:server:projectKey=DEMO;jiraInstanceUrl=%1$s;jiraUsername=qa");
        // Only the JIRA URL and user are given here; no separate Zephyr base URL or keys appear in
        // the connection string.
        assertReported(log, "\"1\"");
    }

    @Test
    public void aFailedResourceStateTransactionIsRolledBackAndReachesTheCaller() {
        IRuntimeConfiguration configuration = configuration();
        ResourceStateStoreImpl store = new ResourceStateStoreImpl(configuration, connection());
        IOException failure = new IOException("disk full");

        // The body writes a state and then throws a checked IOException. underTransaction is
        // expected to surface it as a RuntimeException whose cause is that same instance, which
        // assertSame checks by identity.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> store.underTransaction(configuration, null, (rc, ec) -> {
            store.updateResourceState(rc, ec, "DEMO-1", "checksum", 1L, "1", null);
            throw failure;
        }));

        assertSame(failure, thrown.getCause());
        // A null lookup after the failure shows that the update made inside the failed transaction
        // was not kept.
        assertNull(store.getResourceState(configuration, null, "DEMO-1"));
    }

    @Test
    public void aFailedResourceMappingTransactionIsRolledBackAndReachesTheCaller() {
        IRuntimeConfiguration configuration = configuration();
        ResourceMappingStoreImpl store = new ResourceMappingStoreImpl(configuration, connection());
        IOException failure = new IOException("disk full");

        // This is the same pattern as the state test, with a LINKED mapping from the Passing test
        // case to DEMO-1 written before the throw.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> store.underTransaction(configuration, null, (rc, ec) -> {
            store.addOrUpdateResourceMapping(rc, ec, "tests/Smoke/Passing.testcase", "DEMO-1", ResourceMatchType.LINKED);
            throw failure;
        }));

        assertSame(failure, thrown.getCause());
        // The final false argument is passed as it stands; null means the mapping written inside
        // the transaction is gone.
        assertNull(store.getResourceMapping(configuration, null, "DEMO-1", false));
    }

    @Test
    public void anUpdatedResourceStateIsReturned() {
        ResourceStateStoreImpl store = new ResourceStateStoreImpl(configuration(), connection());
        // The stored state is expected to come back from the update call itself, so its checksum
        // can be read with no further lookup.
        assertEquals("checksum", store.updateResourceState(configuration(), null, "DEMO-1", "checksum", 1L, "1", null).getContentChecksum());
    }

    /** A runtime configuration giving only the test project folder and a logger. */
    private IRuntimeConfiguration configuration() {
        // The logger is created once, so every getTestLogger call on the proxy returns the same
        // instance.
        Logger logger = Logger.getAnonymousLogger();
        // The handler answers only by method name, and every other method returns null. A method
        // with a primitive return type would therefore throw NullPointerException on unboxing, so
        // only object-returning calls are safe to make through this proxy.
        return (IRuntimeConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRuntimeConfiguration.class },
                (proxy, method, args) -> method.getName().equals("getTestProjectPath") ? folder.getRoot().getPath()
                        : method.getName().equals("getTestLogger") ? logger : null);
    }

    /**
     * Only the name is set; "Zephyr" matches the connection name that runPlan writes into
     * .testproject.
     */
    private static ConnectionDetailsImpl connection() {
        ConnectionDetailsImpl connection = new ConnectionDetailsImpl();
        connection.setName("Zephyr");
        return connection;
    }

    private String runPlan(String featureName, String url) throws Exception {
        server = new JiraZephyrServer(0, "DEMO", "1.0");
        // DEMO-1 and its single Given step line up with the association's entityKey and with the
        // Given step that is inserted into Passing.testcase below.
        server.addTestIssue("DEMO-1", "Greets the user", "Given the user is greeted");

        File home = InstallFolder.create(folder.newFolder("provar"));
        File project = InstallFolder.copyTestProject(folder.newFolder("testproject"));
        // The connection id zc1 ties this block to the planFeature connectionId and the
        // association below. Its secureStorageNodeId zc1url is the key prefix used in .secrets.
        edit(new File(project, ".testproject"), "  <connectionClasses>\n",
                "  <connectionClasses>\n    <connectionClass name=\"zephyr\">\n      <connections>\n"
                        + "        <connection id=\"zc1\" name=\"Zephyr\">\n          <connectionUrls>\n"
                        + "            <connectionUrl secureStorageNodeId=\"zc1url\" url=\"" + String.format(url, server.getUrl()) + "\"/>\n"
                        + "          </connectionUrls>\n        </connection>\n      </connections>\n    </connectionClass>\n");
        // Files.write replaces .secrets as a whole, so only these four zc1url entries remain.
        Files.write(new File(project, ".secrets").toPath(),
                "zc1url.jiraApiToken=token\nzc1url.jiraPassword=secret\nzc1url.zephyrAccessKey=access\nzc1url.zephyrSecretKey=secret\n".getBytes(StandardCharsets.UTF_8));
        // The version 1.0 matches the version the server was created with. Nightly and Smoke are
        // the names that assertReported expects for the created cycle and folder, and both
        // create-missing flags are on so the run must create them.
        edit(new File(project, "plans/Regression/.planitem"), "  <planFeatures>\n",
                "  <planFeatures>\n    <planFeature connectionId=\"zc1\" enabled=\"true\" name=\"" + featureName + "\" type=\"REPORTING\">\n"
                        + "      <settings created=\"0\" mutable=\"Mutable\" updated=\"0\">\n"
                        + setting("version", "1.0") + setting("cycle", "Nightly") + setting("folder", "Smoke")
                        + setting("createMissingCycles", "true") + setting("createMissingFolders", "true")
                        + "      </settings>\n    </planFeature>\n");
        // The anchor is replaced by the associations block followed by the steps opening, so the
        // Given call becomes the first step. assertReported counts exactly one step result.
        edit(new File(project, "tests/Smoke/Passing.testcase"), "  <steps>\n",
                "  <associations>\n    <association assocationType=\"ZEPHYR.TEST\" connectionId=\"zc1\" entityKey=\"DEMO-1\"/>\n  </associations>\n"
                        + "  <steps>\n    <apiCall apiId=\"com.elridor.plugins.bundled.apis.bdd.Given\" invokeSetup=\"false\" invokeTeardown=\"false\" name=\"Given\" testItemId=\"9\">\n"
                        + "      <arguments>\n        <argument id=\"description\">\n"
                        + "          <value class=\"value\" valueClass=\"string\">the user is greeted</value>\n"
                        + "        </argument>\n      </arguments>\n    </apiCall>\n");

        // The README's Ant file in a child JVM; the stand-in server stays here, on loopback.
        StringBuilder log = new StringBuilder();
        // user.home is redirected into the temporary folder, results go under its root, and
        // runtests is the last argument, so it is the target.
        int status = InstallFolder.runAnt(log, project, home, Arrays.asList("-Duser.home=" + folder.newFolder("user")),
                "-Dtestproject.results=" + new File(folder.getRoot(), "results"), "-Dtestcycle.path=" + folder.newFolder("cycle"), "runtests");
        // The whole Ant log serves as the assertion message, so a failed build shows its output.
        assertEquals(log.toString(), 0, status);
        return log.toString();
    }

    private void assertReported(String log, String passedStatus) {
        // Exactly one cycle is expected; with only one, the iterator's first value is that cycle.
        assertEquals(log, 1, server.cycles.size());
        JsonObject cycle = server.cycles.values().iterator().next();
        assertEquals("Nightly", cycle.get("name").getAsString());
        assertEquals(1, server.folders.size());
        JsonObject folder = server.folders.values().iterator().next();
        assertEquals("Smoke", folder.get("name").getAsString());
        // The folder must point at the cycle by id, not merely carry the right name.
        assertEquals(cycle.get("id").getAsString(), folder.get("cycleId").getAsString());
        assertEquals(1, server.executions.size());
        JsonObject execution = server.executions.values().iterator().next();
        // The execution's status id is expected to equal 1; the log is the message so that a
        // mismatch shows the run output.
        assertEquals(log, 1, execution.getAsJsonObject("status").get("id").getAsInt());
        // The message joins stepResults and teststeps, so a wrong count shows both maps.
        assertEquals(server.stepResults.toString() + server.teststeps, 1, server.stepResults.size());
        assertEquals(passedStatus, server.stepResults.values().iterator().next().get("status").toString());
        // Attachments are keyed by execution id. The pdf null check short-circuits before the
        // String constructor, and ISO-8859-1 maps each of the first four bytes to one character. A
        // file shorter than four bytes would throw rather than fail the assertion.
        byte[] pdf = server.attachments.get(execution.get("id").getAsString());
        assertTrue(pdf != null && new String(pdf, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF"));
    }

    /**
     * Builds one namedValue element with a string value, indented to sit inside the settings
     * element written by runPlan.
     */
    private static String setting(String name, String value) {
        return "        <namedValue name=\"" + name + "\">\n          <value class=\"value\" valueClass=\"string\">" + value
                + "</value>\n        </namedValue>\n";
    }

    /**
     * The assertion makes a missing anchor fail with the file and anchor in the message.
     * String.replace then substitutes every occurrence of the anchor, not only the first.
     */
    private static void edit(File file, String anchor, String replacement) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(file + " has no " + anchor, text.contains(anchor));
        Files.write(file.toPath(), text.replace(anchor, replacement).getBytes(StandardCharsets.UTF_8));
    }
}
