package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that defines a method of the PageObject that can be utilised when testing the pageObject
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageInteraction
{

    /**
     * An optional human readable title
     */
    String title() default "";

    /**
     * Whether this is the default interaction for the page.
     */
    boolean defaultInteraction() default false;

    /**
     * The priority of this interaction
     */
    int priority() default -1;
}
