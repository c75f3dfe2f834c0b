package com.elridor.core.model.base.api;

import java.util.Collection;

/**
 *
 *         Interface providing access to Variable, Parameter and
 *         Substitution values, in addition to providing support
 *         for their propagation during run-time and other customer
 *         value management necessities.
 */
public interface IValueManager {
	
	/**
	 * Returns the plain object; getVariableValue returns the IValue wrapper instead.
	 */
	Object getVariable(String name);
	Object getVariable(String name, Object defaultValue);
	IValue getVariableValue(String name);
	
	Object getSubstitution(String name, Object defaultValue);
	IValue getSubstitutionValue(String name);
	
	/**
	 * Cache a Variable value as a current test execution global for the current
	 * project
	 */
	void setGlobalVariable(String name, Object valueObject);
	
	void setGlobalVariable(String name, Object valueObject, ValueMutability valueMutability);
	
	/**
	 * Cache a Substitution value as a current test execution global for the
	 * current project
	 */
	void setGlobalSubstitution(String name, Object valueObject);
	
	void setGlobalSubstitution(String name, Object valueObject, ValueMutability valueMutability);
	
	IValue setVariable(String name, Object value);
	IValue setVariable(String name, Object value, ValueScope valueScope);
	IValue setVariable(String name, Object value, ValueScope valueScope, ValueMutability valueMutability);
	
	void setSubstitution(String name, Object valueObject);
	void setSubstitution(String name, Object valueObject, ValueMutability valueMutability);
	
	IValue setParameter(String name, Object valueObject);
	IValue setChildParameter(String name, Object valueObject);
	int getCurrentScopeLevel();
	
	/**
	 * Values changed since the given update seq; pass a previous snapshot's seq to get only later
	 * changes.
	 */
	Collection<IValue> getValueDeltas(int updateSeq);
	Collection<IStackDelta> getStackDeltas(int updateSeq);
	
	/**
	 * Stack deltas are applied together with the value deltas at the given scope level.
	 */
	void applyValueDeltas(Collection<IValue> valueDeltas, int scopeLevel, Collection<IStackDelta> stackDeltas, boolean declaringScoped);
	
	/**
	 * Create a deep copy of the values in this manager. The representation
	 * type of the values is determined by the includeValues parameter -
	 * IValue or expression value.
	 *
	 * @param includeValues - determines whether to include IValue values in the
	 *        snapshot or expression values
	 * @return the snapshot
	 */
	IValueSnapshot takeValueSnapshot(boolean includeValues, ISnapshotValueStore snapshotValueStore);
	
	/**
	 * makeValue wraps a plain object as an IValue; getObject goes the other way.
	 */
	IValue makeValue(Object valueObject);

	Object getObject(IValue value);

	/**
	 * referenceValue and releaseValue should be paired so the value's reference count balances.
	 */
	void referenceValue(IValue value);

	void releaseValue(IValue value);
	
	IValue getUpdatedValue(IValue value);
	
	void setUpdated(IValue value);
	
	Long storeValue(IValue value);

}
