/*
 * Runtime value-type field annotation for numbers. length is required, while decimal places, the
 * string bounds, the unsigned flag and the display of the decimal separator all have defaults.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValueTypeAnnotation()
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NumericType {
    int length();

    int decimalPlaces() default 0;

    String minValue() default "";

    String maxValue() default "";

    boolean unsigned() default false;

    /**
     * Defaults to true, unlike unsigned, which defaults to false.
     */
    boolean showDecimalSeparator() default true;
}
