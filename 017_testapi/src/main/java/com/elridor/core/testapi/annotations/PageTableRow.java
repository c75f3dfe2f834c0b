/*
 * Declares a runtime field annotation that ties a field to a table name and a where string.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageTableRow
{
    /**
     * Both table and where are required, with no default.
     */
    public String table();

    public String where();
}
