package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * row has no default, so every table field must name its row bean class.
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@PageObjectTable
public @interface PageTable
{
    /**
     * The row bean class
     */
    public Class<?> row();

    /**
     * Defaults to false, so the first row is not treated as headers.
     */
    public boolean firstRowContainsHeaders() default false;

    /**
     * By default the table will not be cached. If cached=true, the last non-cached table value will be returned each time
     * the table is read.
     */
    public boolean cached() default false;
}
