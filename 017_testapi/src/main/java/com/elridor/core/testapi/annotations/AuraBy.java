/*
 * Declares a runtime field annotation with three optional string locators. It is meta-annotated as
 * both a page object field and a table analyser, and names its AST analyser, plugin id and value
 * translator as fully qualified class names in strings. Both meta-annotations give the same
 * analyser with priority 100.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@PageObjectField(
        astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100,
        uiValueTranslator = "com.elridor.plugins.forcedotcom.core.ui.SfValueTranslator"
        )
@PageObjectTableAnalyser(
        astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100
        )
public @interface AuraBy
{
    public String actionLink() default "";

    public String componentXPath() default "";

    public String qualifier() default "";
}
