package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the type of and reason for an exception that can be raised.
 *
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiException {
	
		/**
		 * The name of the exception
		 * @return the name in a suitable form for class names etc
		 */
		String name();
		
		/**
		 * The title for the exception
		 * @return the title of the exception to be presented to the user
		 */
		String title(); 
}
