package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores the set of exceptions that are thrown from this API.
 *
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiExceptions {
	
	/**
	 * The elements for this exception source
	 * @return the array of TestApiException elements that this api can throw
	 */
	TestApiException[] exceptions();

}
