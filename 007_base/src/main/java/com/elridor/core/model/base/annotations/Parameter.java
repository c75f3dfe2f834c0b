/*
 * Runtime-retained annotation for fields that attaches parameter metadata: order, title, summary,
 * remarks, documentation URL, default value, mandatory flag and item name. Reflection can read it
 * at run time.
 */
package com.elridor.core.model.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {
    /**
     * Defaults to -1 when no sequence is given.
     */
    int seq() default -1;

    String title() default "";

    String summary() default "";

    String remarks() default "";

    String documentationUrl() default "";

    String defaultValue() default "";

    boolean mandatory() default false;

    String itemName() default "";
}
