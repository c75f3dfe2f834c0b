package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to describe the purpose and structure of a given element
 *
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Documentation
{

    // Every member defaults to empty, so summary, remarks and documentation URL can each be left
    // out.
    String summary() default "";

    String remarks() default "";

    String documentationUrl() default "";
}
