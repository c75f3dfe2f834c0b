/*
 * Runtime field annotation with optional object, name and label strings, all empty by default; it
 * carries no meta-annotations.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SalesforceButton {
    String object() default "";

    String name() default "";

    String label() default "";
}
