package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Strategy for locating a modal dialog by its label.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface DialogLocatorStrategy
{
    /**
     * The dialog identifier.
     */
    String dialogName() default "";

    /**
     * An optional human readable title
     */
    String title() default "";

    /**
     * The priority of this strategy - when strategies are run the higher the priority of the strategy the more likely it is to be
     * the primary mechanism of choice
     */
    int priority() default Integer.MAX_VALUE;

    /**
     * A list of relative locators that will find the dialog.
     */
    StrategyLocator[] dialogLocators();

    /**
     * A list of relative locators that will find the dialog for its label
     */
    StrategyLocator[] labelLocators();
}
