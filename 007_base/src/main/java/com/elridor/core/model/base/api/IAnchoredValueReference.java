/*
 * Marker value type that declares no members beyond those of IValue.
 */
package com.elridor.core.model.base.api;

public interface IAnchoredValueReference extends IValue {

}
