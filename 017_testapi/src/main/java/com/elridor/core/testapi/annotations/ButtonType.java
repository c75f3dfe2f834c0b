/*
 * Declares a runtime field annotation, marked as a value type, for button-like fields: an optional
 * target, an optional model binding and a file flag that is false unless set.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@ValueTypeAnnotation
public @interface ButtonType
{
    public String target() default "";

    public String modelBinding() default "";

    /**
     * Primitive boolean, so unlike the string attributes there is no empty value; omitting it
     * means false.
     */
    public boolean file() default false;
}
