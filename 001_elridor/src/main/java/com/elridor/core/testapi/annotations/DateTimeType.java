/*
 * Runtime value-type field annotation for date-time values, with a count of decimal places that
 * defaults to 0 and minimum and maximum bounds held as strings that are empty by default.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValueTypeAnnotation()
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateTimeType {
    int decimalPlaces() default 0;

    String minValue() default "";

    String maxValue() default "";
}
