/*
 * Value type for UI page controls. It is nullable with a null default and offers the
 * pageControlSource constraint. It admits no constant values, since parse returns null for any
 * text and accept rejects every object.
 */
package com.elridor.core.model.base.java;

import com.elridor.core.model.base.api.IValue;

public class UiPageControlType extends ValueTypeBase {
    
    public static final String PORTABLE_TAG = "pageControlType";
    
    /**
     * Returned without copying by getSupportedConstaints, so changing an element changes it for
     * every instance.
     */
    public static final String[] SUPPORTED_CONSTRAINTS = new String[] { "pageControlSource" };
    

    @Override
    public String getName() {
        return "uiPageControl";
    }

    @Override
    public String getTitle() {
        return "UI Page Control";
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
    public IValue parse(String value) {
        return null;
    }

    @Override
    public boolean accept(Object value) {
        // No constant values
        return false;
    }

    @Override
    public String toSummaryString() {
        return this.getTitle();
    }
}
