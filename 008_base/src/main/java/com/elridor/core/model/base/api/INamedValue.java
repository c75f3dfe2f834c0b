package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.util.Map;

/**
 * An individual named value. This is used to store arbitrary name value pairs, commonly
 * used to store name value pairs for connections to REST and API endpoints.
 * 
 *
 */
public interface INamedValue
	extends IValue, IHasValue, IResolvableValue, Map.Entry, IDisposableValue, IHasValidationMarkers, IHasLineEndingType {

	/**
	 * Get the name
	 * @return the name
	 */
	String getValueName();

	/**
	 * Pairs with getValueName; the name and the value together form the Map.Entry this type
	 * extends.
	 */
	void setValueName(String name);

}
