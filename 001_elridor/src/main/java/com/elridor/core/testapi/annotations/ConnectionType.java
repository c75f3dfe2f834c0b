/*
 * Runtime field annotation for connections: a variableName flag that is off by default and a list
 * of required capability names that is empty by default.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConnectionType {
    boolean variableName() default false;
    String[] requiredCapabilities() default {};
}
