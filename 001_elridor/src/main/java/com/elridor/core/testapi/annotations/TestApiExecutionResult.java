/*
 * Field marker annotation with no elements, retained at runtime so it stays visible through
 * reflection.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiExecutionResult {

}
