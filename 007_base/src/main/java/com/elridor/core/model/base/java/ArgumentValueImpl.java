package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IArgumentValue;

/**
 * An internal model class for representing an argument value. It acts as a container for the value as entered.
 *
 */
public abstract class ArgumentValueImpl implements IArgumentValue {

    /**
     * The text exactly as entered. It may be null, and it is neither parsed nor trimmed here.
     */
    private String enteredValue;

    public ArgumentValueImpl(String enteredValue) {
        this.enteredValue = enteredValue;
    }

    @Override
    public String getEnteredValue() {
        return this.enteredValue;
    }

    public void setEnteredValue(String enteredValue) {
        this.enteredValue = enteredValue;
    }

}
