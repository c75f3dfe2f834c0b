/*
 * Holds a single value with no identity: getId always returns null and setId discards its
 * argument, while setValue fires a "value" property-change event with the old and new value.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IValue;

public class TemporaryValueHolder extends PropertyChangeBase implements IHasValue {

    private IValue value;

    @Override
    public IIdentifier getId() {
        return null;
    }

    @Override
    public void setId(IIdentifier identifier) {

    }

    @Override
    public IValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(IValue value) {
        IValue oldValue = this.value;
        this.value = value;
        this.firePropertyChange("value", oldValue, value);
    }
}
