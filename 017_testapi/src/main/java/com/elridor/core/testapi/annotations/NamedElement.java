package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * So that an @ElementType.FIELD can be named, for giving better error messages and dialog box names.
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface NamedElement
{
    /**
     * Runtime retention lets the name be read reflectively when building messages.
     */
    public String elementName() default "";
}
