package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

import java.util.List;

/**
 *
 *         IValue that consists of a list of other IValues where the association
 *         between this and the sub-values is managed by this one
 */
public interface IValueListValue extends IValue, IResolvableValue, List, IDisposableValue {
    
    /**
     * Also implements raw List, so elements may be reached through either set of methods.
     */
    List<IValue> getValues();
    IValue getValue(int valueIndex);
    void setValues(List<IValue> values);
    void addValue(IValue value);
    void addValue(int insertIndex, IValue value);
    boolean removeValue(IValue value);

}
