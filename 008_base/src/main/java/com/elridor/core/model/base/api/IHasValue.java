/*
 * Something with an id and a single IValue that can be read or replaced.
 */
package com.elridor.core.model.base.api;

public interface IHasValue extends IWithPropertyChangeSupport, IHasId {

    IValue getValue();
    
    void setValue(IValue value);

}
