/*
 * Value type that exposes what it wraps as an untyped Object.
 */
package com.elridor.core.model.base.api;

public interface IAnchoredValue extends IValue {
	Object getValue();
}
