package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiParameter {

	/**
	 * Defaults to -1, so an unset sequence differs from an explicit 0.
	 */
	public int seq() default -1;
	
	public String parameterGroup() default "";
	
	public String parameterName() default "";
	
	public String title() default "";
	
	public String summary() default "";
	
	public String remarks() default "";
	
	public String documentationUrl() default "";
	
	/**
	 * The value to be used when the parameter is not set explicitly. This string can contain
	 * any text but if {} braces are present it should be used as a binding expression! 
	 * @return the entry if the parameter is not set
	 */
	public String defaultValue() default "";
	
	/**
	 * True if the parameter must be specified when the TestApi command is used
	 * @return true if the parameter is mandatory
	 */
	public boolean mandatory() default false;
	
	/**
	 * True if this parameter is to be omitted from the Parameter grid
	 * @return true if the parameter should be omitted
	 */
	public boolean internal() default false;
	
	public String disabledIf() default "";
	
	/**
	 * Annotation members cannot default to null, so Void.class stands for no contained type.
	 */
	public Class<?> containedType() default Void.class;
	
	public boolean password() default false;
	
	
	/**
	 * Class names given as strings; empty by default.
	 */
	public String [] valueClasses() default {};
	
	public String enabledIf() default "";
	
	public String contextParameter() default "";	
	
	
	public boolean manuallyResolved() default false;
	
}
