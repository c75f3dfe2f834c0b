package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

/**
 * A single locator contributing to a locator strategy
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StrategyLocator
{
    /** Optional name describing the contribution */
    String name() default "";

    /** The locator to locate an element */
    FindBy findBy();

    /** Whether preceding elements are considered */
    boolean preceding() default false;

    /** If an appliesIf locator has been specified, this must also match before this locator will be applied */
    FindBy appliesIf() default @FindBy
    ();
}
