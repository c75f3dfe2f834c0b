/*
 * Declares a runtime field annotation whose four string attributes (model, tagName, controller,
 * click) all default to empty, so a bare @AngularBy is legal and a reader must treat empty as
 * unset.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AngularBy
{

    public String model() default "";

    public String tagName() default "";

    public String controller() default "";

    public String click() default "";
}
