/*
 * Holds a resolvable value holder and exposes the current value separately as a plain Object.
 */
package com.elridor.core.model.base.api;

public interface IHasResolvableValue {

	IResolvableValueHolder getResolvableValue();

	void setResolvableValue(IResolvableValueHolder value);

	Object getValue();
}
