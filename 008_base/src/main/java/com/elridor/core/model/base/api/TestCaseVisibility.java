/*
 * Gives two test case visibility levels, each with a display description; only Internal is
 * described as callable.
 */
package com.elridor.core.model.base.api;

public enum TestCaseVisibility {
	Private("Not callable"),
	Internal("Callable"),
	;

	private String description;

	TestCaseVisibility(String descr) {
		description = descr;
	}

	public String getDescription() {
		return description;
	}
}
