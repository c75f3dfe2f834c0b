/*
 * Field annotation kept at runtime whose five string members all default to the empty string, so
 * an unset member reads as empty. Its meta-annotations name the field analyser and table analyser
 * by fully qualified class name and plugin id at priority 100. Because they are plain strings,
 * this module needs no compile-time link to those classes.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The SalesforceId annotation indicates that the field provides an id value for a listbox, select or picklist.
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@PageObjectField(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
		astAnalyserPriority = 100)
@PageObjectTableAnalyser(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
		astAnalyserPriority = 100)
public @interface SalesforceIdBy {
	
	public String object() default "";

	public String field() default "";

	public String relatedList() default "";

	public String prefix() default "";

	public String suffix() default "";

}
