/*
 * Runtime type annotation describing a test function by name, title, summary, remarks,
 * documentation link, aliases and groups, mirroring the descriptive elements of TestApi.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestFunction {
	
	public String functionName() default "";
	
	public String title() default "";

	public String summary() default "";
	
	public String remarks() default "";
	
	public String documentationUrl() default "";
	
	public String [] aliases() default{};;

	/**
	 * A single string default is shorthand for a one-element array, so uses that omit it fall into
	 * the group General.
	 */
	String [] defaultFunctionGroups() default "General";
	
}
