package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to generate TestAPI definitions. A class annotated with this annotation
 * defines a TestAPI command and the behaviour of its elements.
 * 
 */
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface TestApi {

	/**
	 * The name of the command 
	 * @return the command name 
	 */
	String apiName() default "";

	/**
	 * The title (label) of the command as shown in the UI
	 * @return the title of the command
	 */
	String title() default "";
	
	/**
	 * A short one liner describing the purpose of the command
	 * @return the summary of the command
	 */
	String summary() default "";
	
	String remarks() default "";
	
	/**
	 * A link to the documentation describing this command
	 * @return the deep link to documentation
	 */
	String documentationUrl() default "";
	
	
	boolean hasDynamicParameters() default false;
	
	/**
	 * Defaults to the single group "General" rather than an empty array.
	 */
	String [] defaultApiGroups() default "General";
	
	/**
	 * The base (pre fix) to image names used in icons
	 * @return the base path stub of the images
	 */
	String iconBase() default "";
	
	/**
	 * Defaults to true, so commands are selectable unless they opt out.
	 */
	boolean userSelectable() default true;
	
	String apiCallTitleExpression() default "{api.title}: \u21d2 {resultName}";
	
	String parameterGeneratorClassName() default ""; 
	
	public String [] aliases() default{};;
	
	public String creationCommand() default "";
	
	public String [] contextCommands() default{};;
	
}
