/*
 * Value type for URL values: nullable with a null default, offering permittedSchemes and
 * fileMatchPatterns constraints, and accepting any String while rejecting other objects, null
 * included.
 */
package com.elridor.core.model.base.java;

/**
 * The value type controlling URL values.
 * 
 *
 */
public class UrlValueType extends ValueTypeBase {
    
    public static final String PORTABLE_TAG = "urlType";

    /**
     * Shared array returned without copying, so every caller of getSupportedConstaints sees these
     * two names.
     */
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] {
        "permittedSchemes",
        "fileMatchPatterns"
    };

    @Override
    public String getName() {
        return "url";
    }

    @Override
    public String getTitle() {
        return "URL";
    }


    @Override
    public boolean isNullable() {
        return true;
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
        return value instanceof String; // TODO: Perform full validation
        
    }

}
