/*
 * Value type for UI screen targets: nullable with a null default, accepting any String and
 * rejecting other objects, null included. Its one constraint, the field selection wizard mode, is
 * set to true by the boolean constructor and read back by isSfUiFieldSelectionWizardMode.
 */
package com.elridor.core.model.base.java;

/**
 * The value type of a UI screen target value.
 *
 */
public class UiTargetValueType extends ValueTypeBase {

    public static final String PORTABLE_TAG = "uiTargetType";
    public static final String FIELD_SELECTION_WIZARD_MODE = "SfUiFieldSelectionWizardMode";

    public static final String[] SUPPORTED_CONSTRAINTS = new String[]{
            FIELD_SELECTION_WIZARD_MODE
    };

    public UiTargetValueType() {
    }

    /**
     * Stores true under the wizard-mode key in ValueTypeBase.
     */
    public UiTargetValueType(boolean onlyResolved) {
        addValueTypeConstraint(FIELD_SELECTION_WIZARD_MODE, true);
    }

    @Override
    public String getName() {
        return "uiTarget";
    }

    @Override
    public String getTitle() {
        return "UI Screen";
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

    /**
     * Whether the field selection wizard mode constraint is set.
     */
    public boolean isSfUiFieldSelectionWizardMode() {
        // Passes false to the base lookup; the no-argument constructor stores nothing under this
        // key.
        return (getValueTypeConstaint(FIELD_SELECTION_WIZARD_MODE, false));
    }

}
