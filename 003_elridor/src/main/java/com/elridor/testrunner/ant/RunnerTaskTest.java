/*
 * JUnit test that gives a RunnerTask fixed Windows project and results paths and runs it; it
 * asserts nothing, so it passes unless execute throws.
 */
package com.elridor.testrunner.ant;

import org.junit.Test;

public class RunnerTaskTest {

    @Test
    public void test() {

        RunnerTask runnerTask=new RunnerTask();
        runnerTask.setProjectPath("C:\\Dev\\Projects\\OnTheGo-TestBench\\trunk\\runtime-EclipseApplication\\TP1");
        runnerTask.setResultsPath("C:\\Temp\\TestResults\\TestRun1 (${runNameQualifier})");
        runnerTask.execute();

    }

}
