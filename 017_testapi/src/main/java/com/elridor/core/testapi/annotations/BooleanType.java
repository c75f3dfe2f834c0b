/*
 * Declares a runtime field annotation, marked as a value type, that describes a boolean control by
 * two pairs of alternatives: CSS classes and images for the checked and unchecked states.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@ValueTypeAnnotation
public @interface BooleanType
{
    /**
     * Each of the four attributes defaults to empty, so a field may give only the class pair, only
     * the image pair, or neither.
     */
    public String checkedClass() default "";

    public String uncheckedClass() default "";

    public String checkedImg() default "";

    public String uncheckedImg() default "";
}
