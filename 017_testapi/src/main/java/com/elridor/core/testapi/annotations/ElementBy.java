/*
 * Declares a runtime field annotation naming one element by several optional locator styles plus
 * an optional group locator. Every attribute has a default, and several can be combined in
 * @ElementBys.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ElementBy
{
    public String elementName() default "";

    public FindBy elementGroupBy() default @FindBy();

    public FindBy findBy() default @FindBy();

    public FindByLabel findByLabel() default @FindByLabel;

    public AngularBy angularBy() default @AngularBy(model = "");

    public VisualforceBy visualforceBy() default @VisualforceBy(componentXPath = "");
}
