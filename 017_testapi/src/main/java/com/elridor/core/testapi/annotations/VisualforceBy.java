package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * componentXPath has no default, so every use must supply it. It is an XPath over Visualforce
 * markup, for example //apex:inputField[...], as the test page objects show.
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@PageObjectField(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
		astAnalyserPriority = 100,
		uiValueTranslator = "com.elridor.plugins.forcedotcom.core.ui.SfValueTranslator")
@PageObjectTableAnalyser(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
		astAnalyserPriority = 100)
public @interface VisualforceBy {
	/**
     * Given a relative fragment of xhtml which contains this component, locate the component and 
     * extract the value; hopefully this does not need to have all the control fields on the constructed page
     * @return
     */
	public String componentXPath();
}
