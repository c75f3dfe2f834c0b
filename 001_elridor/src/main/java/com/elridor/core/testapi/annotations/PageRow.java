/*
 * Runtime type annotation for row classes, marked with PageObjectRow, with optional descriptive
 * strings and a sub-row count that defaults to 1.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectRow()
public @interface PageRow {
    String title() default "";

    String summary() default "";

    String remarks() default "";

    int subRowsPerRow() default 1;
}
