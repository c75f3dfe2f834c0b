package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;

/**
 * Serializable as well as portable, so identifiers can be held in serialized objects.
 */
public interface IIdentifier extends Serializable, IPortable {
    
    String PORTABLE_TAG = "id";
    
    /**
     * Method to return an identifier as a string. It is designed as a good way to uniquely reference an item 
     */
    String asString();
    

}
