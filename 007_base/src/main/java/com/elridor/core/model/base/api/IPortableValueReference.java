package com.elridor.core.model.base.api;

/**
 * Instances of this interface are used to represent a portable *reference* in a value
 */
public interface IPortableValueReference extends IValue {

}
