/*
 * Value that can release what it holds through a single dispose call.
 */
package com.elridor.core.model.base.api;

public interface IDisposableValue {
	public void dispose();
}
