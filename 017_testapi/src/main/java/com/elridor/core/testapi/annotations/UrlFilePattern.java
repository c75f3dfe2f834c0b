package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to describe the patterns that a URL parameter can match
 * in the case that the scheme of the URL is file:/
 * 
 * 
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface UrlFilePattern {

	// Describes what this pattern can mean
	public String description();

	// The file pattern which matches the description, with possible wildcards, and a comma separated list.
	public String [] patterns();

}
