/*
 * Resolvable value made of an ordered list of IValue parts, with a flag that tells whether it
 * cannot be resolved.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.util.List;

public interface ICompoundValue extends IValue, IResolvableValue {
	List<IValue> getParts();

	boolean isUnresolvable();
}
