/*
 * Serializable pair of a property name and a value of type T.
 */
package com.elridor.core.model.base.api;

import java.io.Serializable;

public interface IPropertyValue<T> extends Serializable {
	public String getPropertyName();
	public T getValue();
}
