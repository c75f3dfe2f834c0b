/*
 * Declares a runtime field annotation locating a field by label, object, field and label name. It
 * is meta-annotated as a page object field and table analyser, both naming the same AST analyser
 * class and plugin at priority 100, but unlike AuraBy it names no value translator.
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
        astAnalyserPriority = 100)
@PageObjectTableAnalyser(
        astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100
        )
public @interface FindBySalesforceLabel
{
    /**
     * None of the four attributes has a default, so every use must supply all of them or it will
     * not compile.
     */
    public String label();

    public String object();

    public String field();

    public String labelName();
}
