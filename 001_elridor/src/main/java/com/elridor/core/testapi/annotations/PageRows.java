/*
 * Runtime field annotation marked with PageObjectTable, whose required row attribute gives the
 * class for each row.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectTable()
public @interface PageRows {
    Class<?> row();
}
