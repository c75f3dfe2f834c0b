/*
 * Declares a runtime type annotation that gives a wait class a required title and an optional
 * summary.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageWaitClass
{
    // No default, so every @PageWaitClass must state its title.
    public String title();

    public String summary() default "";
}
