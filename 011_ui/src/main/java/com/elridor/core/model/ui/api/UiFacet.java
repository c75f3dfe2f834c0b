package com.elridor.core.model.ui.api;

/**
 * A part of a field that can be located on its own, such as the message shown beside it. The
 * portable form and UI urls store name(), and facet locators are keyed by getName().
 */
public enum UiFacet {
	MESSAGE("message");

	private final String name;

	private UiFacet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
