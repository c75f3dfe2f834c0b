/*
 * List of named values that is also a raw Map. Names can optionally be treated case-insensitively,
 * entries can be added, removed and found by name, and toMap converts the list to a typed map.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface INamedValueListValue extends IValue, IResolvableValue, Map, IDisposableValue {
	/**
	 * Tag used for this type in portable form.
	 */
	String PORTABLE_TAG = "namedValues";

	boolean isCaseInsensitive();

	void setCaseInsensitive(boolean caseInsensitive);

	List<INamedValue> getNamedValues();

	void setNamedValues(List<INamedValue> namedValues);

	void addNamedValue(INamedValue namedValue);

	void removeNamedValue(INamedValue namedValue);

	INamedValue getNamedValue(String name);

	<T extends Serializable> Map<String, T> toMap();

	/**
	 * Returns the object behind this list as an untyped Object.
	 */
	Object getProxiedObject();
}
