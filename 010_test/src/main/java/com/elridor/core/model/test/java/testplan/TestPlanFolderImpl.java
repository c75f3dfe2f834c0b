/*
 * Plan item that adds nothing but its own portable tag, planFolder.
 */
package com.elridor.core.model.test.java.testplan;

public class TestPlanFolderImpl extends TestPlanItemImpl{


	public static final String PORTABLE_TAG = "planFolder";

}
