package com.elridor.core.model.base.api;

/**
 * 
 * A representation of a scope level record in the value scope stack which has
 * changed since a snapshot of the stack was taken.
 *
 */
public interface IStackDelta {
    
    /**
     * Deleted means the record no longer exists since the snapshot was taken.
     */
    public static enum DeltaType {
        Created,
        Updated,
        Deleted
    }
    
    public static enum ValueType {
        ScopeLevel,
        Substitution,
        Variable,
        Parameter,
        ChildParameter,
        Resource
    }
    
    /**
     * Sequence number of the latest change, compared against the update seq a snapshot was taken
     * at.
     */
    public int getLastChangedSeq();
    public int getLevelNumber();
    public DeltaType getDeltaType();
    public ValueType getValueType();
    public String getValueName();
    public Long getValueId();
    public ValueScope getValueScope();

}
