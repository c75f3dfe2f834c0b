/*
 * Lets an object report and change the ValueScope it belongs to.
 */
package com.elridor.core.model.base.api;

public interface IScopedObject {
	
	ValueScope getObjectScope();
	void setObjectScope(ValueScope scope);
}
