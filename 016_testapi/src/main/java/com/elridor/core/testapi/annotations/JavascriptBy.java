/*
 * Marks a page object field with a JavaScript path string; its two meta-annotations register the
 * same AST analyser class and plugin id, at priority 100, once as the field analyser and once as
 * the table analyser.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that specifies a javascript selector that will be evaluated via Selenium
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectField( //
    astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SeleniumPageObjectWebElementAst", //
    astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", //
    astAnalyserPriority = 100)
@PageObjectTableAnalyser( //
    astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SeleniumPageObjectWebElementAst", //
    astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", //
    astAnalyserPriority = 100)
public @interface JavascriptBy
{
    /**
     * The only member; it defaults to an empty string, so the annotation can be placed without
     * arguments.
     */
    String jspath() default "";
}
