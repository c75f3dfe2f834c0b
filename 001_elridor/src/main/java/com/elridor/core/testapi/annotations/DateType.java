/*
 * Runtime value-type field annotation for dates, with optional minimum, maximum and external
 * format, all held as strings that are empty by default.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValueTypeAnnotation()
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateType {
    String minValue() default "";

    String maxValue() default "";

    String externalFormat() default "";
}
