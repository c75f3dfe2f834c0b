/*
 * Declares the write side of value storage on top of the name-based lookups it inherits. It covers
 * global and scoped variables, substitutions, parameters and child parameters, with an optional
 * ValueScope and ValueMutability. It also covers sequence-numbered change exchange and snapshots,
 * plus making, referencing, releasing and storing individual IValue objects.
 */
package com.elridor.core.model.base.api;

import java.util.Collection;

public interface IValueManager extends IValueProvider {

    public void setGlobalVariable(String name, Object value);
    public void setGlobalVariable(String name, Object value, ValueMutability mutability);
    public void setGlobalSubstitution(String name, Object value);
    public void setGlobalSubstitution(String name, Object value, ValueMutability mutability);

    public IValue setVariable(String name, Object value);
    public IValue setVariable(String name, Object value, ValueScope scope);
    public IValue setVariable(String name, Object value, ValueScope scope, ValueMutability mutability);
    public void setSubstitution(String name, Object value);
    public void setSubstitution(String name, Object value, ValueMutability mutability);
    public IValue setParameter(String name, Object value);
    public IValue setChildParameter(String name, Object value);


    int getCurrentScopeLevel();

    /**
     * Both delta getters take the same old sequence number, and applyValueDeltas accepts the two
     * resulting collections together with a sequence number and a new-stack flag.
     */
    Collection<IValue> getValueDeltas(int oldSeq);
    Collection<IStackDelta> getStackDeltas(int oldSeq);
    void applyValueDeltas(Collection<IValue> valueDeltas, int seq, Collection<IStackDelta> stackDeltas, boolean isNewStack);
    IValueSnapshot takeValueSnapshot(boolean hasRows, ISnapshotValueStore snapshotValueStore);

    IValue makeValue(Object value);
    Object getObject(IValue value);
    void referenceValue(IValue iValue);
    void releaseValue(IValue value);
    IValue getUpdatedValue(IValue value);
    void setUpdated(IValue value);

    Long storeValue(IValue value);
}
