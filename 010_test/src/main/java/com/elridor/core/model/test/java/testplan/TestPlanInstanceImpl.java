/*
 * Plan item that also records a test case path, serialized after the inherited plan settings and
 * features.
 */
package com.elridor.core.model.test.java.testplan;

import com.elridor.core.model.test.api.testplan.ITestPlanInstance;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;

public class TestPlanInstanceImpl extends TestPlanItemImpl implements ITestPlanInstance{

	public static final String PORTABLE_TAG = "testPlanInstance";

	private String testCasePath = null;

	@Override
	public String getTestCasePath() {
		return this.testCasePath;
	}

	@Override
	public void setTestCasePath(String testCasePath) {
		// Fires "instanceNameUpdated" with null old and new values, so listeners get a signal to
		// refresh rather than the changed path.
		this.testCasePath = testCasePath;
		this.firePropertyChange("instanceNameUpdated", null, null);
	}

	@Override
	public void updatePlanInstanceName(){

	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		super.toPortable(serializer);
		// Id 4 follows ids 1 and 2 used by the superclass, so the two sets of ids must not
		// overlap.
		serializer.put(this.testCasePath, 4, "testCasePath", IPortable.FieldPlacement.AsAttribute, null);
	}

	@Override
	public Object fromPortable(IPortableSerializer serializer) {
		super.fromPortable(serializer);
		this.testCasePath = serializer.getString(4, "testCasePath", IPortable.FieldPlacement.AsAttribute, null);
		return this;
	}


}
