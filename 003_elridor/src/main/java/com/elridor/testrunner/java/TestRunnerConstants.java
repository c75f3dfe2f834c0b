/*
 * Holds fixed strings for reporting jar version mismatches and for locating the version resource
 * file.
 */
package com.elridor.testrunner.java;

public class TestRunnerConstants {
    /**
     * The trailing underscore is part of the value and carries into the expected-version failure
     * message below, which appends it.
     */
    public static final String TEST_RUNNER_BUNDLE_ID_WITH_UNDERSCORE = "com.elridor.testrunner_";
    public static final String TEST_RUNNER_JAR_VERSION_MISMATCH_DEFAULT_MESSAGE = "Provar test runner jars version mismatches with libraries, please copy latest jars.";
    public static final String PROVAR_ANT_JAR_VERSION_MISMATCH_MESSAGE = "Provar ant jars version mismatches with libraries, please copy latest ant jars in <ANT_HOME>/lib.";
    public static final String PROVAR_DX_JAR_VERSION_MISMATCH_MESSAGE = "Provardx jars version mismatches with libraries, please copy latest provardx jar in provardx.";
    public static final String PROVAR_PLUGIN_COULD_NOT_FOUND_MESSAGE = "Failed to compare version because a Provar plugin could not be found.";
    /**
     * Built at class initialization by concatenating the bundle ID prefix, so changing that
     * constant also changes this message.
     */
    public static final String FAILED_TO_FETCH_EXPECTED_PROVAR_VERSION_MESSAGE = "Failed to fetch expected Provar version from plugin: " + TEST_RUNNER_BUNDLE_ID_WITH_UNDERSCORE;
    public static final String FAILED_TO_FETCH_ACTUAL_PROVAR_VERSION_MESSAGE = "Failed to fetch actual Provar version from jar.";
    public static final String PROVAR_VERSION_RESOURCE_FILE_NAME = "ProvarVersion";
    public static final String RESOURCES_FOLDER_NAME = "resources";

    /**
     * Throwing here stops instantiation even through reflection, so only the static fields are
     * usable.
     */
    private TestRunnerConstants(){
        throw new IllegalStateException("This is a utility class and cannot be instantiated");
    }
}
