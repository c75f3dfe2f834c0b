/*
 * Runtime field annotation, itself marked @PageObjectTableAnalyser, that carries a single class
 * value named row.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectTableAnalyser
public @interface SalesforceRows {
	
	/**
	 * Required, with no default, so every use must supply a class.
	 */
	Class<?> row();
	
	
}
