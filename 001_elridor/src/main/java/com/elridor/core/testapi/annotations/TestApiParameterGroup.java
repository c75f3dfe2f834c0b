package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines parameter groups for the Java parent object.
 *
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApiParameterGroup {

	/**
	 * The name of the group for binding - can be any string 
	 * @return the group identifier
	 */
	String groupName();
	
	/**
	 * The identifying title of this parameter group 
	 * @return the title that matches the group name in the analyser
	 */
	String title() default "";
	
	String itemTitle() default "";
	
	/**
	 * Holds a string rather than a boolean flag; defaults to empty.
	 */
	String repeating() default "";
	
	/**
	 * true if the group is to be used as a title generator for the parent TestApi
	 * @return true if this is to be used as the identifying group for TestApi nodes in the UI
	 */
	boolean resultNameSource() default false;
	
	boolean hidden() default false;
	
	/**
	 * Both image paths default to empty strings.
	 */
	String imagePath() default "";
	
	String newItemImagePath() default "";
	
}
