/*
 * Declares a field annotation, kept at runtime, that carries string settings defaulting to empty,
 * a drawerField flag defaulting to false and a Facet defaulting to NONE. Its meta-annotations name
 * by string the analyser and value translator classes, each at priority 100, that handle annotated
 * page object fields and references.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read these values from a field, and the FIELD target allows
 * the annotation only on fields.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectField(
        astAnalyser="com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100,
        uiValueTranslator="com.elridor.plugins.forcedotcom.core.ui.SfValueTranslator"
)
@PageObjectTableAnalyser(
        astAnalyser="com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100
)
@PageObjectReferenceAnalyser(
        astAnalyser="com.elridor.plugins.forcedotcom.ui.analysers.ast.SteelBrickPageObjectReferenceAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui",
        astAnalyserPriority = 100
)
public @interface SteelBrickBy {

    String fieldSetTableItem() default "";

    String customAction() default "";

    String customActionLabel() default "";

    String pageTableRow() default "";

    String pageFeatureName() default "";

    String pageGroupName() default "";

    String tabName() default "";

    boolean drawerField() default false;

    String configurationAttribute() default "";

    String product() default "";

    String filterItems() default "";

    /**
     * Facet has two values, and NONE is returned whenever facet is not set.
     */
    Facet facet() default Facet.NONE;

    public enum Facet {
        UNITS,
        NONE
    }
}
