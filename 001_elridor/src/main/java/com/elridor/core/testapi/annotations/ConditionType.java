/*
 * Runtime field annotation with one flag, doNotResolve, false by default; unlike the value types
 * here it has no ValueTypeAnnotation.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConditionType {
    boolean doNotResolve() default false;
}
