package com.elridor.core.model.base.api;

/**
 *
 *         Types of scope supported by values at any level.
 */
public enum ValueScope {
	
	/**
	 * Declared from widest (test run) to narrowest (test step) scope.
	 */
	Global("Test Run"),
	Folder("Test Folder"),
	Test("Test Case"),
	Local("Test Step");
	
	private String description;
	
	private ValueScope(String descr) {
		description = descr;
	}

}
