/*
 * Checks the version guard between the test runner on the class path and an install's lib folder.
 * A fake install jar is written holding only a version resource, and
 * compareAntDxRunnerWithProvarLibraries is called three times. A matching version returns that
 * version, a different version throws with the caller's message, and a folder with no runner jar
 * throws with the not-found message.
 */
package com.elridor.testrunner.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elridor.core.model.base.api.exceptions.ProvarVersionCreationFailedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestRunnerSupportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The jar is named com.elridor.testrunner_<version>.jar and holds resources/ProvarVersion with
     * the version and a newline, which is enough for the check.
     */
    private void writeTestRunnerJar(File lib, String version) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(lib, "com.elridor.testrunner_" + version + ".jar").toPath()))) {
            zip.putNextEntry(new ZipEntry("resources/ProvarVersion"));
            zip.write((version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    @Test
    public void theAntAndDxJarsMustMatchTheVersionOfTheInstalledTestRunner() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // The trim drops the trailing newline, so the string compares equal to the value the check
        // returns.
        String version = new String(loader.getResourceAsStream("resources/ProvarVersion").readAllBytes(), StandardCharsets.UTF_8).trim();

        File matching = folder.newFolder("matching");
        writeTestRunnerJar(matching, version);
        assertEquals(version, TestRunnerSupport.compareAntDxRunnerWithProvarLibraries(matching.getAbsolutePath(), loader, "mismatch"));

        File other = folder.newFolder("other");
        // Appending ".1" produces a version that differs from the installed one, which must be
        // rejected.
        writeTestRunnerJar(other, version + ".1");
        try {
            TestRunnerSupport.compareAntDxRunnerWithProvarLibraries(other.getAbsolutePath(), loader, "mismatch");
            fail("A different version was accepted");
        } catch (ProvarVersionCreationFailedException ex) {
            // On a mismatch, the exception carries the message that the caller passed in.
            assertEquals("mismatch", ex.getMessage());
        }

        try {
            TestRunnerSupport.compareAntDxRunnerWithProvarLibraries(folder.newFolder("empty").getAbsolutePath(), loader, "mismatch");
            fail("An install without the test runner was accepted");
        } catch (ProvarVersionCreationFailedException ex) {
            assertEquals(TestRunnerConstants.PROVAR_PLUGIN_COULD_NOT_FOUND_MESSAGE, ex.getMessage());
        }
    }
}
