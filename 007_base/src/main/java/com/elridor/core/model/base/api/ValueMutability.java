package com.elridor.core.model.base.api;

/**
 *
 *         Types of mutability supported by values at any scope level.
 */
public enum ValueMutability {
	
	/**
	 * Used when setting variables and substitutions; the shorter overloads omit it.
	 */
	Immutable,
	Mutable,
	Private
	
}
