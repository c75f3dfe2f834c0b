/*
 * Runtime type annotation marked with PageObjectRow; rowNumber defaults to -1, which differs from
 * every non-negative row index.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectRow()
public @interface PageSubRow {
    int rowNumber() default -1;
}
