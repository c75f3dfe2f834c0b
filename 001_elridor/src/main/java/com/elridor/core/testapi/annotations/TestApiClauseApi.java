package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Usually nested inside TestApiClause.permittedChildApis; the TYPE target only matters when placed
 * directly on a class. By default each permitted API is optional and may appear at most once
 * (0..1).
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiClauseApi {

	/**
	 * The API class that is a permitted child api
	 * @return the permitted class that can be a child of this api's clause 
	 */
	Class permittedApi();
	
	/**
	 * True if an instance of this api can be automatically inserted into the feature  
	 * when the clause is missing.  
	 * @return true if the permitted api can be automatically created
	 */
	boolean autoCreate() default false;	
	
	/**
	 * The minimum number occurances of this api as a child of the parent api's clause.
	 * @return the minimum count
	 */
	int minOccurances() default 0;
	
	/**
	 * The maximum number occurances of this api as a child of the parent api's clause.
	 * @return the maximum count
	 */
	int maxOccurances() default 1;	
}
