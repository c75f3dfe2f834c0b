/*
 * Runtime field annotation listing operation names as strings, declared the same way as
 * UiLocatorType's operations.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface UiInteractionType {
	
	/**
	 * The default is a one-element array holding an empty string, not an empty array.
	 */
	public String[] operations() default "";

}
