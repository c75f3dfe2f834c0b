/*
 * Identifies a value by the id of its owning test execution container and by its value id.
 */
package com.elridor.core.model.base.api;

public interface IValueReference {
	
	short getOwningTestExecutionContainerId();
	int getValueId();

}
