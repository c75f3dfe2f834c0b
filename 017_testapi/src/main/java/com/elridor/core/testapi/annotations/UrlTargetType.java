/*
 * Field annotation kept at runtime with a single string mode, which defaults to Read when it is
 * not given.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface UrlTargetType {	
	public String mode() default "Read";
}
