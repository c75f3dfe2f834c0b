package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Strategy for locating a tab by its label, e.g. 'Details' would match 'Details' or 'Account Details' etc
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TabLocatorStrategy
{
    /** The name of the tab to target */
    String tabName() default "";

    /** An optional human readable title of the strategy */
    String title() default "";

    /** The priority of this strategy */
    int priority() default Integer.MAX_VALUE;

    /** A set of locators that locate the content of the tab */
    StrategyLocator[] contentLocators();

    /** A set of locators that (jointly) locate the header of the tab */
    StrategyLocator[] headerLocators();

    /**
     * A set of locators that (jointly) locate the label of the tab
     */
    StrategyLocator[] labelLocators();

    /**
     * A set of locators that (jointly) locate the elements that activate the tab
     */
    StrategyLocator[] activators();
}
