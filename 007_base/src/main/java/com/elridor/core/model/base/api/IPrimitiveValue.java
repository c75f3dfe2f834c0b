/*
 * Value that wraps one Serializable primitive, with a flag telling whether escaping is turned off.
 */
package com.elridor.core.model.base.api;

import java.io.Serializable;

public interface IPrimitiveValue extends IValue {
	Serializable getValue();
	
	boolean isEscapingDisabled();
}
