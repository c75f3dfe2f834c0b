package com.elridor.testrunner.api;

/**
 * Property constants for a test runner.
 *
 * @see ITestRunner
 */
public enum TestRunnerProperties {
    /**
     * propName is the text used as the property name.
     */
    RESOLVED_CHILDREN("resolvedChildren");

    public final String propName;

    TestRunnerProperties(String propName) {
        this.propName = propName;
    }
}
