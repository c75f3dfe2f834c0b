/*
 * Maps each test execution logging tier to a java.util.logging Level and a display title; the four
 * tiers from Test Plan to Basic all log at INFO, while Detailed logs at FINE and Diagnostic at
 * FINER.
 */
package com.elridor.core.model.base.logging;

import java.util.logging.Level;

public enum TestExecutionLoggingLevel {
    TEST_PLAN(Level.INFO, "Test Plan"),
    TEST_CASE(Level.INFO, "Test Case"),
    TEST_STEP(Level.INFO, "Test Step"),
    BASIC(Level.INFO, "Basic"),
    DETAIL(Level.FINE, "Detailed"),
    DIAGNOSTIC(Level.FINER, "Diagnostic");

    private Level level;
    private String title;

    TestExecutionLoggingLevel(Level level, String title){
        this.level = level;
        this.title = title;
    }

    public Level getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

}
