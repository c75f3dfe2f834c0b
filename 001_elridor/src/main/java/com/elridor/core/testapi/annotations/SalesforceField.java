/*
 * Runtime field annotation meta-annotated twice, as PageObjectField and PageObjectTableAnalyser.
 * Both name the same analyser class and plugin id, with priority 100 instead of the default 0. Its
 * own attributes are optional name, object and label strings and a list of disabled interaction
 * names.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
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
public @interface SalesforceField {
    String name() default "";

    String object() default "";

    String label() default "";

    String[] disabledInteractions() default {};
}
