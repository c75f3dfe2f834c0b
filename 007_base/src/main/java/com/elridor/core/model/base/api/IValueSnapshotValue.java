package com.elridor.core.model.base.api;

import java.io.Serializable;

/**
 *
 * An interface for single types or run-time model value stored in a
 * IValueSnapshot.
 *
 */
public interface IValueSnapshotValue extends Serializable, IPortable {
	
	public static final String PORTABLE_TAG = "snapshotValue";
	
	/**
	 * Name and scope are kept with the value to place it back in the right scope.
	 */
	public String getValueName();
	public ValueScope getValueScope();
	public IValue getValue();

}
