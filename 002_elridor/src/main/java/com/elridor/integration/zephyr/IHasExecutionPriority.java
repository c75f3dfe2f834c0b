/*
 * Lets a type expose an execution priority; the Integer type allows null.
 */
package com.elridor.integration.zephyr;

public interface IHasExecutionPriority {
	public Integer getExecutionPriority();
}
