package com.elridor.core.model.base.api.exceptions;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 * Checked failure of value resolution. Besides the message it records the failing resolvable
 * value, which may be null when unknown.
 */
public class ValueResolutionFailure extends MessageWrapperException {
    
    private IResolvableValue resolvableValue;
    /**
     * The constructor does not set this, so it stays null until setValueName is called.
     */
    private String valueName;

    /**
     * Returns an Exception with the given message for a failed value resolution.<br/>
     * 
     * @param resolvableValue  the resolvableValue where the failure occurred, or null when the source of the failure is not known
     * @param message  the localized message
     */
    public ValueResolutionFailure(IResolvableValue resolvableValue, String message) {
        super(message); 
        this.resolvableValue = resolvableValue;
    }

    
    /**
     * @return resolvableValue
     */
    public IResolvableValue getResolvableValue() {
        return resolvableValue;
    }

    
    /**
     * @param resolvableValue to set
     */
    public void setResolvableValue(IResolvableValue resolvableValue) {
        this.resolvableValue = resolvableValue;
    }

    
    /**
     * @return valueName
     */
    public String getValueName() {
        return valueName;
    }

    
    /**
     * @param valueName to set
     */
    public void setValueName(String valueName) {
        this.valueName = valueName;
    }
    
}
