/*
 * Runtime field annotation carrying one optional string element, resultName.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiResultScope {
	
	/**
	 * Optional; when omitted, the empty-string default is returned.
	 */
	public String resultName() default "";

}
