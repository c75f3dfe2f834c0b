/*
 * Element that stores its child values into the IValueManager it is given.
 */
package com.elridor.core.model.base.api;

public interface IHasChildValues {
	void storeChildValues(IValueManager valueManager);
}
