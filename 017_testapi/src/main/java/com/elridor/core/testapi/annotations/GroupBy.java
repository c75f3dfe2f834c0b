/*
 * Declares a runtime annotation for fields and types that gives a grouping locator as an XPath or
 * CSS string. It carries the same page-object-field and table analyser meta-annotations as AuraBy,
 * naming the analyser class and plugin as strings at priority 100.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.FIELD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@PageObjectField(
        astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100
        )
@PageObjectTableAnalyser(
        astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100
        )
public @interface GroupBy
{
    // Both xpath and css default to empty, so an annotation with neither is legal; which one wins
    // when both are set is not decided here.
    public String xpath() default "";

    public String css() default "";
}
