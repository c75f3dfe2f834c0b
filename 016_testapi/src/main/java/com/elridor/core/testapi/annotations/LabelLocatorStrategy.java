package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Strategy for locating a label and its associated control on a page
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface LabelLocatorStrategy
{
    /** An optional human readable title */
    String title() default "";

    /** The priority of this strategy - when strategies run the higher the priority, the more likely it is to be the primary mechanism of identifying a label+control pair on a page */
    int priority() default Integer.MAX_VALUE;

    /** Locators for the labelled elements, e.g. a span or other label used to present its text */
    StrategyLocator[] labelLocators();

    /** A list of relative locators that will find the control for a label. These could be controls (buttons, input elements) or the value of the label */
    StrategyLocator[] controlLocators();
}
