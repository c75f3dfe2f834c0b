/*
 * Enumerates property names for child collections in the test model, each constant exposing its
 * string through propName.
 */
package com.elridor.core.model.test.api;

public enum TestModelProperties {
	CHILD_CONFIGURATION_ITEMS("childConfigurationItems"),
	CHILD_CONFIGURATION_VARIABLES("childConfigurationVariables"),
	CHILD_TEST_ITEMS("childTestItems"),
	/**
	 * The string here reads childTreeItemsWithParameters, not childTestItemsWithParameters, so
	 * code matching property names must use it as written.
	 */
	CHILD_TEST_ITEMS_WITH_PARAMETERS("childTreeItemsWithParameters");

	public final String propName;

	TestModelProperties(String propName) {
		this.propName = propName;
	}
}
