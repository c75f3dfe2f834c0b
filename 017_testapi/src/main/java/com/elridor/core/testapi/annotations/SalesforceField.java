package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Analyser and value translator are named by fully qualified string, so this module needs no
 * compile-time reference to those plugin classes.
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
@PageObjectField(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
		uiValueTranslator = "com.elridor.plugins.forcedotcom.core.ui.SfValueTranslator",
		astAnalyserPriority = 100)
@PageObjectTableAnalyser(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
		astAnalyserPriority = 100)
public @interface SalesforceField {
	
	/**
	 * The name of the field. This can be array based, allowing sub-pages to include 
	 * other pages and fields in those pages.
	 * All fields for a single object must be included in a single SalesforcePage object.
	 * @return
	 */
	public String name() default "";
	
	/**
	 * The object which this field relates to.
	 * This should only be specified where the field applies to a foreign key column
	 * of another object to the object defined in the page.
	 * @return
	 */
	public String object() default "";

	/**
	 * The label associated with the name property, if it is different
	 * from the actual field name. If specified, this label will be used to resolve
	 * the page controls.
	 * @return
	 */
	public String label() default "";

	// Empty by default, so no interactions are listed as disabled unless a field names them.
	String [] disabledInteractions() default {};

}
