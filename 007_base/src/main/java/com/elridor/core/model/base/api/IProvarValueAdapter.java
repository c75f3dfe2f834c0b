package com.elridor.core.model.base.api;

/**
 * Converts objects of supported types into Provar values.
 */
public interface IProvarValueAdapter {

	/**
	 * Tests whether this adapter supports the requested type.
	 */
	boolean isTypeSupported(Class<?> requestType);

	/**
	 * Converts the given object into an IValue.
	 */
	IValue getProvarValue(Object object);

}
