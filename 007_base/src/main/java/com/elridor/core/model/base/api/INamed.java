/*
 * Element with a settable String name.
 */
package com.elridor.core.model.base.api;

public interface INamed {
	public String getName();

	public void setName(String name);
}
