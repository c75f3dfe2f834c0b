/*
 * Identified, observable element that holds a single IValue.
 */
package com.elridor.core.model.base.api;

public interface IHasValue extends IWithPropertyChangeSupport, IIdentified {
	IValue getValue();

	void setValue(IValue value);
}
