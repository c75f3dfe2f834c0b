/*
 * Lists Zephyr settings, each pairing a property key with a display label; getName returns the key
 * and getLabel returns the label.
 */
package com.elridor.integration.zephyr;

public enum ZephyrProperty {
	CREATE_MISSING_CYCLES(
		"createMissingCycles",
		"Create missing Test Cycles"),
	CREATE_MISSING_FOLDERS(
		"createMissingFolders",
		"Create missing Folders"),
	VERSION(
		"version",
		"Zephyr Version"),
	CYCLE(
		"cycle",
		"Zephyr Test Cycle"),
	FOLDER(
		"folder",
		"Zephyr Folder");

	private String
		name;
	private String 
		label;

	/**
	 * The stored name is the key string passed first, not the constant's enum name; for example,
	 * CYCLE gives "cycle".
	 */
	ZephyrProperty(
		String						propertyName,
		String                      label
		){

		this.name = propertyName;
		this.label = label;
	}

	public String getName(
		) {
		return this.name;
	}
	
	public String getLabel() {
		return label;
	}
}
