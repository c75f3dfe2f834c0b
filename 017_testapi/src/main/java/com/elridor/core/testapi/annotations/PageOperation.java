/*
 * Declares a runtime method annotation, marked as a title provider, that describes a page
 * operation by title, an API call title expression, summary, remarks and a connection name.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@TitleProvider
public @interface PageOperation
{
    // Every attribute defaults to empty, so a bare @PageOperation on a method is legal.
    public String title() default "";

    public String apiCallTitleExpression() default "";

    public String summary() default "";

    public String remarks() default "";

    public String connection() default "";
}
