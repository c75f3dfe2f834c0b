/*
 * Field annotation kept at runtime whose string members default to empty, drawerField to false and
 * facet to NONE, so unset values can be recognised. Besides the field and table analysers shared
 * with the other Salesforce annotations, its meta-annotations also register a separate reference
 * analyser. All analysers are named by fully qualified class name at priority 100.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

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
@PageObjectReferenceAnalyser(
	astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SteelBrickPageObjectReferenceAstAnalyser",
	astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
	astAnalyserPriority = 100)
public @interface SteelBrickBy {

	// provides a search string to find the link in the tree
	public String customAction() default "";

	public String customActionLabel() default "";

	// Filter by value
	public String fieldSetTableItem() default "";

	public String pageTableRow() default "";

	public String tabName() default "";

	public boolean drawerField() default false;
	
	public String configurationAttribute() default "";

	public String product() default "";

	public String filterItems() default "";

	// NONE is the default and means no facet was requested; UNITS is the only other value of the
	// enum.
	Facet facet() default Facet.NONE;

    enum Facet {
		UNITS,
		NONE
	}
}
