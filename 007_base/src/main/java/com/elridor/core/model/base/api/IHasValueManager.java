/*
 * Element that carries a settable IValueManager reference.
 */
package com.elridor.core.model.base.api;

public interface IHasValueManager {
	IValueManager getValueManager();

	void setValueManager(IValueManager valueManager);
}
