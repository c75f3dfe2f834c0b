package com.elridor.core.model.base.api;

import java.io.Serializable;
import java.util.List;

/**
 *
 * A snapshot of all values and scope stack records as at clone timestamp for
 * the purpose of maintaining a small cached value mechanism rather than keeping
 * a complete replica of the current value manager state which might result in
 * an unacceptable memory overhead.
 *
 */
public interface IValueSnapshot extends Serializable, IPortable {
	
	public static final String PORTABLE_TAG = "valueSnapshot";

	/**
	 * Update seq at snapshot time; later deltas are those after this seq.
	 */
	public int getCurrentUpdatedSeq();
	
	/**
	 * Values are split by kind: substitutions, parameters and variables.
	 */
	public List<IValueSnapshotValue> getSubstitutionValues();
	public List<IValueSnapshotValue> getParameterValues();
	public List<IValueSnapshotValue> getVariableValues();

}
