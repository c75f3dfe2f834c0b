/*
 * Value type for URL or connection targets: nullable with a null default, offering a fileMode
 * constraint, and accepting any String while rejecting other objects, null included.
 */
package com.elridor.core.model.base.java;

/**
 * The value type of a URL or connection target value.
 * 
 *
 */
public class UrlTargetValueType extends ValueTypeBase {
    
    public static final String PORTABLE_TAG = "urlTargetType";

    /**
     * Shared array, returned without copying.
     */
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "fileMode" };

    @Override
    public String getName() {
        return "urlTarget";
    }

    @Override
    public String getTitle() {
        return "URL Target";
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
    public String[] getSupportedConstaints() {
        return SUPPORTED_CONSTRAINTS;
    }

    @Override
    public boolean accept(Object value) {
        return value instanceof String; // TODO: Perform full validation
    }

}
