/*
 * Lists the setup and teardown events at test suite, folder and test case level.
 */
package com.elridor.core.model.test.api;

public enum LifeCycleEventType {
	TESTSUITE_SETUP, TESTSUITE_TEARDOWN, TESTFOLDER_SETUP, TESTFOLDER_TEARDOWN, TESTCASE_SETUP, TESTCASE_TEARDOWN;
}
