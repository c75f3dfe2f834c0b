package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Commands can have sub-clauses that are commands, for example, an IF clause has ELSE.
 * 
 *
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiClauses {		

	/**
	 * Controls if the clause order is monitored. By default clauses are ordered and this can be used to disable this behaviour. 
	 * This should not usually be done as the clauses define the structure of the call. 
	 * @return true if the clauses are ordered
	 */
	boolean enforceOrder() default true;
	
	/**
	 * An array of objects that define the nature of the clauses.
	 * @return the clauses 
	 */
	public TestApiClause[] clauses();
	
}
