package com.elridor.eclipse.chrome.ide.model;

/**
 * How a page object field is found: a FindByType name and the locator text.
 */
public class ElementLocator {

	private String findByType;
	private String findByLocator;

	public ElementLocator() {
	}

	public ElementLocator(String findByType, String findByLocator) {
		this.findByType = findByType;
		this.findByLocator = findByLocator;
	}

	public void setFindByType(String findByType) {
		this.findByType = findByType;
	}

	public void setFindByLocator(String findByLocator) {
		this.findByLocator = findByLocator;
	}
}
