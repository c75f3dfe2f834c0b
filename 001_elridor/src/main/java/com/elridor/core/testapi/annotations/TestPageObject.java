package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Instances of any class annotated with the @TestPageObject can be used to provide
 * a page object facade that support the interaction between a Page Object and a Provar test. 
 *
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
@TitleProvider
public @interface TestPageObject {
	
	/**
	 * All members default to empty strings, so none is required.
	 */
	public String name() default "";
	
	/**
	 * Supplies the title advertised by the TitleProvider meta-annotation; defaults to empty.
	 */
	public String title() default "";
	
	public String summary() default "";
	
	public String remarks() default "";
	
	public String documentationUrl() default "";

}
