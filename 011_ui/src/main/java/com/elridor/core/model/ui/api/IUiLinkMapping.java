/*
 * Component mapping for a link, carrying a settable URL string.
 */
package com.elridor.core.model.ui.api;

public interface IUiLinkMapping extends IUiComponentMapping {
	String getUrl();
	
	void setUrl(String url);
}
