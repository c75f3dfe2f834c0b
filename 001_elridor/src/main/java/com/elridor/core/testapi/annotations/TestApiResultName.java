package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiResultName {

	/**
	 * An array of classes that are permitted to be bound to this parameter
	 * @return the list of acceptable classes 
	 */
	String [] valueClasses() default {};
	
	boolean isList() default false;
	
	boolean storesGeneratedParameters() default false;
	
	/**
	 * The analyser class is named by a string, and its parameters are passed as a single string.
	 * Both default to empty.
	 */
	String fieldAnalyserClass() default "";
	
	String fieldAnalyserParams() default "";
	
	String generatedParameterPrefix() default "";
	
	boolean messageSubscription() default false;
	
}
