/*
 * Runtime field annotation whose single attribute, jdbcDriverTypeField, is a string with no
 * default, so every use must set it.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JdbcConnectionStringType {
    String jdbcDriverTypeField();
}
