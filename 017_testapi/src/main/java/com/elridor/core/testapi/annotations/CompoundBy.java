/*
 * Declares a runtime field annotation that bundles a name, a join locator and one slot for each
 * supported locator style (Selenium FindBy, VisualforceBy, FindByLabel, AngularBy). Every
 * attribute has a default, so a user fills in only the slots in use.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface CompoundBy
{
    public String name() default "";

    /**
     * Nested annotation attributes need a concrete default instance, so each unused slot holds an
     * annotation with empty values; a consumer has to detect "unset" from those empty values
     * rather than from null.
     */
    public FindBy joinBy() default @FindBy();

    public FindBy findBy() default @FindBy();

    public VisualforceBy visualforceBy() default @VisualforceBy(componentXPath = "");

    public FindByLabel findByLabel() default @FindByLabel;

    public AngularBy angularBy() default @AngularBy(model = "");
}
