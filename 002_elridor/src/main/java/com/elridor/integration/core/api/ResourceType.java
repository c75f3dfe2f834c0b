/*
 * Kind of a resource; getLocalResource picks FOLDER, TESTCASE or OTHER from the file.
 */
package com.elridor.integration.core.api;

public enum ResourceType {
    FOLDER, TESTCASE, TESTSTEP, TESTSETTINGS, SOURCE, OTHER
}
