/*
 * Holds a URI as a plain string, with a getter and a setter.
 */
package com.elridor.core.model.base.api;

public interface IHasUriString {
	String getUriString();

	void setUriString(String uriString);
}
