package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Whereas a conventional findBy is hard-coded to find elements in the UI with a particular fixed xpath, labels are an
 * adaptation of this to be more flexible about where the control is respective to the label's position within the UI. So
 * find-by-label combines the label xpath with the app-specific location of the associated field relative to the label.
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FindByLabel
{
    public String label() default "";

    /**
     * Auto is the default. Enum constants are stored by name in compiled annotations, so renaming
     * one breaks classes already compiled against it.
     */
    public LabelType labelType() default LabelType.Auto;

    /**
     * A symbolic name is used as a label name in many places and even after translation varies from the represented label.
     * <p>
     * The name may be a salesforce object.field name, an employee app menu word etc
     *
     * E.g.
     * <p>
     * salesforce.object.Account
     * <p>
     * salesforce.object.Account.field.CreatedBy
     * <p>
     * employeeApp.menu.Do
     */
    public String labelKey() default "";

    public String qualifierXpath() default "";

    /**
     * Specifies an xpath which will provide an element out of which the label may be derived
     *
     * <p>Leave blank in which case the specified LabelType will take place
     *
     * <p>Provide if the xpath has variations (row, col positions etc)
     *
     * <p>Can be a path to an expanded label
     *
     * <p>Can be a path to a collapsed label element
     */
    public String labelXpath() default "";

    /**
     * Specifies an xpath which will provide the associated control relative to the label
     * <p>Leave blank in which case the specified LabelType will take place
     * <p>Provide if the xpath has variations (row, col positions etc)
     */
    public String controlXpath() default "";
}
