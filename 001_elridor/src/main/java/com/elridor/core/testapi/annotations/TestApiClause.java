package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * The TestApiClause annotation 
 *
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiClause {

	/**
	 * The ID of the clause - used to reference the clause between Java and other providers
	 * @return the name of the clause
	 */
	String name();
	
	/**
	 * The UI label used to refer to this clause
	 * @return the clause text
	 */
	String title() default "";
	
	/**
	 * Used to indicate whether or not the feature editor should automatically create these clauses 
	 * when they are not present rather than highlighted as an error
	 * @return true is these clauses can be created automatically
	 */
	boolean autoCreate() default true;
	
	/**
	 * The minimum number of occurances of the command on the clause
	 * @return the count
	 */
	int minOccurances() default 1;
	
	/**
	 * The maximum number of occurances of the command on the clause 
	 * @return the count
	 */
	int maxOccurances() default 1;
	
	/**
	 * The position of this clause in the clause order for the parent API element 
	 * @return the sequence
	 */
	int position() default 1;
	
	/**
	 * Indicates whether the commands in this clause should be enforced to appear in the order 
	 * they are described in. This axiom doesn't extend to other clauses of the command!
	 * @return true if the children should be enforced to be in a specific order
	 */
	boolean ordered() default false;
	
	/**
	 * Indicates whether this clause is hidden.
	 * @return true if the clause is hidden
	 */
	boolean hideClause() default false;
	
	/**
	 * Each entry names one API class allowed as a child in this clause, with its own minimum and
	 * maximum counts. Defaults to empty, so no per-API entries are listed. Entries default to 0..1
	 * occurrences, while the clause itself defaults to exactly one occurrence because its own
	 * minimum and maximum both default to 1.
	 */
	TestApiClauseApi[] permittedChildApis() default{}; ;
	
}
