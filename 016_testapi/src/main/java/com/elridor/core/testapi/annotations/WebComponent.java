package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that defines a holder for a web component
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebComponent
{

    /**
     * The element name of the web component.
     */
    String elementName();

    /**
     * An optional human readable title
     */
    String title() default "";

    /**
     * Describes a brief summary of the web component.
     */
    String summary() default "";

    /**
     * Optional remarks and documentation link, the same members and defaults as Documentation.
     */
    String remarks() default "";

    String documentationUrl() default "";
}
