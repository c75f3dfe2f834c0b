/*
 * Declares the writable side of IValueProvider: setting variables, substitutions and parameters at
 * global or scoped levels with optional mutability, then tracking changes by update sequence.
 * getValueDeltas and getStackDeltas return changes at or after a minimum sequence, and
 * applyValueDeltas takes such collections back with a scope level, so two managers can be brought
 * into step. Values are made, referenced and released through this manager.
 */
package com.elridor.core.model.base.api;

import java.util.Collection;

public interface IValueManager extends IValueProvider {
    void setGlobalVariable(String key, Object value);

    void setGlobalVariable(String key, Object value, ValueMutability mutability);

    void setGlobalSubstitution(String key, Object value);

    void setGlobalSubstitution(String key, Object value, ValueMutability mutability);

    IValue setVariable(String key, Object value);

    IValue setVariable(String key, Object value, ValueScope scope);

    IValue setVariable(String key, Object value, ValueScope scope, ValueMutability mutability);

    void setSubstitution(String key, Object value);

    void setSubstitution(String key, Object value, ValueMutability mutability);

    IValue setParameter(String key, Object value);

    IValue setChildParameter(String key, Object value);

    int getCurrentScopeLevel();

    Collection<IValue> getValueDeltas(int minUpdateSeq);

    Collection<IStackDelta> getStackDeltas(int minUpdateSeq);

    /**
     * Takes both value deltas and stack deltas together with the scope level; masterStack selects
     * how the stack deltas are treated.
     */
    void applyValueDeltas(Collection<IValue> valueDeltas, int scopeLevel,
            Collection<IStackDelta> stackDeltas, boolean masterStack);

    /**
     * The includeSubstitutions flag decides whether substitutions join variables in the snapshot,
     * which is written through the given store.
     */
    IValueSnapshot takeValueSnapshot(boolean includeSubstitutions, ISnapshotValueStore snapshotValueStore);

    IValue makeValue(Object object);

    Object getObject(IValue value);

    void referenceValue(IValue value);

    /**
     * Pairs with referenceValue; each reference call is meant to be balanced by a release call.
     */
    void releaseValue(IValue value);

    IValue getUpdatedValue(IValue value);

    void setUpdated(IValue value);

    Long storeValue(IValue value);

    void setFunctionCallParameterValueForTestItem(IValue value, String containingTestCasePath, int testItemId);

    IValue getFunctionCallParameterValueForTestItem(String containingTestCasePath, int testItemId);
}
