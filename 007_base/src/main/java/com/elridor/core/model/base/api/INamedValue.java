/*
 * Raw Map.Entry that is also a resolvable, disposable, observable value. It has its own name and
 * an inner IValue.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.util.Map;

public interface INamedValue extends IValue, IHasValue, IResolvableValue, Map.Entry, IDisposableValue, IHasValidationMarkers {
	String getValueName();

	void setValueName(String valueName);
}
