package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Implementation parameters that are associated with Web element locators (target) must be decorated with the
 * @UiLocatorType annotation. These parameters can be specified as Strings which may be short hand methods
 * or Selenium selector strings.
 * 
 *
 */
@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface UiLocatorType {

	/**
	 * An array of strings describe the operations that this locator field must support for locator widgets 
	 * to be generated and associated with this locator
	 * @return the array of operation names to support these widgets
	 */
	public String[] operations() default "";

}
