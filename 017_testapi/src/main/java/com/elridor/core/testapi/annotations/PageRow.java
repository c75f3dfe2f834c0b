package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@PageObjectRow
public @interface PageRow
{
    public String title() default "";

    public String summary() default "";

    public String remarks() default "";

    /**
     * Normally ltr tables have fields which are individual cells. This supports the alternative scenario where tables are organised with
     * cells in columns
     */
    public boolean byColumn() default false;
}
