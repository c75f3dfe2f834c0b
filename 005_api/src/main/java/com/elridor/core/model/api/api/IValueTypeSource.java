/*
 * Supplies the list of available value types.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IValueType;

import java.util.List;

public interface IValueTypeSource
{
	List<IValueType> getAvailableValueTypes();
}
