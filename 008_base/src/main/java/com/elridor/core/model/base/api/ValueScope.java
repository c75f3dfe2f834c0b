/*
 * Lists five value scopes, each with a display description; declaration order runs from Global
 * first to Local last.
 */
package com.elridor.core.model.base.api;

public enum ValueScope {
	Global("Test Run"),
	Folder("Test Folder"),
	Test("Test Case"),
	GroupStep("Group Step"),
	Local("Test Step"),
	;

	private String description;

	ValueScope(String descr) {
		this.description = descr;
	}

	public String getDescription() {
		return description;
	}

}
