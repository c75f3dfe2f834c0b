package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The page slot to page part mapping relation
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageSlotMapping
{

    String slotName() default "";

    /**
     * Required with no default, so every mapping must name its class.
     */
    Class<?> mappedBy();
}
