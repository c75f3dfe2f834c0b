/*
 * Runtime value-type field annotation with optional target and modelBinding strings, both empty by
 * default.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValueTypeAnnotation()
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ButtonType {
    String target() default "";

    String modelBinding() default "";
}
