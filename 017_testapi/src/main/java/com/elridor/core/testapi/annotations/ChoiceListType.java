package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@ValueTypeAnnotation
public @interface ChoiceListType
{
    /**
     * Unlike the other flags, bounded defaults to true.
     */
    public boolean bounded() default true;

    public boolean multipleSelectionString() default false;

    /**
     * The separator default is a comma followed by a space.
     */
    public String multipleSelectionSeparator() default ", ";

    public String emptyValue() default "";

    /**
     * Defaults to an empty array; valuesSource gives another way to obtain values.
     */
    public ChoiceListValue[] values() default {};

    /**
     * Provides a way to get the list of values from another page object
     */
    public String valuesSource() default "";

    /**
     * Provides a list of settings dependencies to this field, comma separated.
     */
    public String valuesSourceDependencies() default "";


}
