/*
 * Runtime value-type field annotation describing a choice list: whether it is bounded, whether
 * several selections form one string joined by a separator, the empty value, and the allowed
 * entries.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ValueTypeAnnotation()
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChoiceListType {
    boolean bounded() default true;

    boolean multipleSelectionString() default false;

    String multipleSelectionSeparator() default ", ";

    String emptyValue() default "";

    /**
     * An empty array by default, so a choice list with no listed entries still compiles.
     */
    ChoiceListValue[] values() default {};
}
