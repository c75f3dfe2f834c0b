/*
 * One entry of ChoiceListType.values: a required value string and an optional title that is empty
 * by default.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChoiceListValue {
    String value();

    String title() default "";
}
