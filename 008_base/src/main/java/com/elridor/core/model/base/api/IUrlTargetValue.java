package com.elridor.core.model.base.api;

/**
 * Represents some sort of URL target value.
 * 
 *
 */
public interface IUrlTargetValue extends IValue {

	/**
	 * Returns a copy for editing, typed as a URL target.
	 */
	IUrlTargetValue cloneForEdit();
}
