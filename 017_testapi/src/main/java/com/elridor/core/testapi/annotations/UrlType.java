/*
 * Field annotation that lists permitted URL schemes and nested UrlFilePattern entries; both arrays
 * default to empty rather than null.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface UrlType {
	public String [] permittedSchemes() default {};
	public UrlFilePattern [] filePatterns() default {};
}
