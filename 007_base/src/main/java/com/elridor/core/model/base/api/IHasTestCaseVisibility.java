/*
 * Exposes a settable TestCaseVisibility for the implementing element.
 */
package com.elridor.core.model.base.api;

public interface IHasTestCaseVisibility {
	TestCaseVisibility getTestCaseVisibility();

	void setTestCaseVisibility(TestCaseVisibility testCaseVisibility);
}
