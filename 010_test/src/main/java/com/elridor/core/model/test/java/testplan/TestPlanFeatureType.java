package com.elridor.core.model.test.java.testplan;

/**
 * The kind of a test plan feature. Stored by name(); a plan lists its features by getOrder().
 */
public enum TestPlanFeatureType {
	OUTPUT,
	REPORTING,
	NOTIFICATION,
	BUILDSERVER;

	public int getOrder() {
		return ordinal();
	}
}
