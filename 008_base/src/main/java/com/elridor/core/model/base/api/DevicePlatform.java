/*
 * Lists three device platforms, each holding a display title that getTitle returns.
 */
package com.elridor.core.model.base.api;

public enum DevicePlatform {
	DESKTOP("Desktop"),
	IOS("iOS"),
	ANDROID("Android"),
	;

	private String title;

	private DevicePlatform(String title) {	
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
