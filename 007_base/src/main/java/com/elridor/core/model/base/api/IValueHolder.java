package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.exceptions.UnresolvedValueError;
import com.elridor.core.model.base.api.exceptions.ValueNotOfExpectedTypeError;

import java.util.List;

/**
 *
 *         An object that holds a single value of some type and that has knowledge
 *         about whether the value is resolved or not and can supply the value
 *         once it has been resolved.
 */
public interface IValueHolder {

    /**
     * Retrieve the value of the argument, resolving it, i.e. loading/building it if necessary.
     *
     * @return the value as an object
     */
    Object getValue() throws UnresolvedValueError, ValueNotOfExpectedTypeError;
    
    /**
     * The value as the user entered it, before resolution or type conversion.
     */
    String getEnteredValue();
    
    /**
     * @return whether the value is current valid for its type - if offering pick
     *         lists then this will state whether the selected list is of a compatible
     *         type, if offering a constrained value field then this will state the
     *         value held in the field is of the correct type and meets any value type
     *         constraints. This presupposes that the value has been retrieved and can
     *         be successfully evaluated.
     */
    boolean isValidForType();
    /**
     * Lists why conversion to the value type failed, complementing the isValidForType flag.
     */
    List<String> getTypeConversionErrors();
}
