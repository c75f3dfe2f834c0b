package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Strategy for locating a page section by its label, e.g. "Qualifications" will match "Professional Qualifications" etc
 * </p>
 *
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PageSectionLocatorStrategy
{
    /** The name of the section to target */
    String sectionName() default "";

    /** An optional human readable title of the strategy */
    String title() default "";

    /** The priority of this strategy */
    int priority() default Integer.MAX_VALUE;

    /** A set of locators that (jointly) locate the page section */
    StrategyLocator[] sectionLocators();

    /**
     * A set of locators that (jointly) locate the label of the section
     */
    StrategyLocator[] labelLocators();

    /**
     * A set of locators that (jointly) locate the expanders for the section
     */
    StrategyLocator[] expanders();
}
