/*
 * Runtime field annotation carrying a required component XPath; its two meta-annotations,
 * @PageObjectField and @PageObjectTableAnalyser, each name the same AST analyser class, plugin ID
 * and priority 100.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
@PageObjectField(	astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser", 
	astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", 
	astAnalyserPriority = 100
)
@PageObjectTableAnalyser(
	astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser", 
	astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", 
	astAnalyserPriority = 100
)
public @interface VisualforceBy {

	/**
	 * Required, with no default, so every annotated field must supply the XPath string.
	 */
	public String componentXPath();
	
}
