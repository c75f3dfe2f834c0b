package com.elridor.core.model.base.api;

/**
 * Marker interface. Implemented by values that can supply error context for an exception.
 * 
 *
 */
public interface ISuppliesErrorContext {

}
