/*
 * Names the two device orientations, each holding a display title that getTitle returns.
 */
package com.elridor.core.model.base.api;

public enum DeviceOrientation  {
	PORTRAIT("Portrait"),
	LANDSCAPE("Landscape");

	private String title;

	private DeviceOrientation(String title) {	
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
