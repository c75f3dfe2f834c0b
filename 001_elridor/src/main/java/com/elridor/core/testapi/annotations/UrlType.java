/*
 * Runtime field annotation listing the URL schemes permitted for the annotated field.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface UrlType {

	/**
	 * Defaults to an empty array.
	 */
	public String[] permittedSchemes() default{};
	
}
