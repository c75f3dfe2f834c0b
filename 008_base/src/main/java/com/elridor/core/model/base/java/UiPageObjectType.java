/*
 * Value type for UI page objects, with no constraints and a null default; accept returns false for
 * every object, so no constant value is admitted.
 */
package com.elridor.core.model.base.java;

public class UiPageObjectType extends ValueTypeBase {

    public static final String PORTABLE_TAG = "pageObjectType";
    
    /**
     * Empty array, so the type offers no constraints.
     */
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] {};
    
    @Override
    public String getName() {
        return "uiPageObject";
    }

    @Override
    public String getTitle() {
        return "UI Page Object";
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String [] getSupportedConstaints() {
        return SUPPORTED_CONSTRAINTS;
    }
    
    @Override
    public boolean accept(Object value) {
        // No value usage
        return false;
        
    }

}
