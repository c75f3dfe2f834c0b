/*
 * Combines IValue, IResolvableValue and IPortable into a single type and adds no methods of its
 * own.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;
import com.elridor.core.serialization.api.IPortable;

public interface IVariableValuePathFilter extends IValue, IResolvableValue, IPortable {

}
