package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes how to locate a SteelBrick page object field
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectField(astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser", astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", astAnalyserPriority = 100, uiValueTranslator = "com.elridor.plugins.forcedotcom.core.ui.SfValueTranslator")
@PageObjectTableAnalyser( //
    astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectFieldAstAnalyser", //
    astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", //
    astAnalyserPriority = 100)
@PageObjectReferenceAnalyser(astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SteelBrickPageObjectReferenceAstAnalyser", astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui", astAnalyserPriority = 100)
public @interface SteelBrickBy
{

    /**
     * Special facets of an element
     */
    public enum Facet
    {
        /**
         * NONE is the default for facet(), so a field has no special facet unless UNITS is chosen.
         * The comma after NONE is a trailing comma that Java enum syntax allows; it adds no
         * constant.
         */
        UNITS, NONE,;
    }

    /** An item that maps to a column in a field set table */
    String fieldSetTableItem() default "";

    /**
     * An item that maps to a page table row
     */
    String pageTableRow() default "";

    /**
     * Optional name of the page feature that the field pertains to
     */
    String pageFeatureName() default "";

    /**
     * Optional grouping of fields within the pageObject
     */
    String pageGroupName() default "";

    /**
     * A product name
     */
    String product() default "";

    /**
     * The tab label name
     */
    String tabName() default "";

    /**
     * The type of locator we should apply to the field
     */
    String locatorType() default "";

    /**
     * Whether the field is part of a drawer
     */
    boolean drawerField() default false;

    /**
     * Optional configuration attribute that the field relates to
     */
    String configurationAttribute() default "";

    /**
     * The custom action of the field
     */
    String customAction() default "";

    /**
     * The label of the custom action
     */
    String customActionLabel() default "";

    /**
     * Filter items of the field
     */
    String filterItems() default "";

    /**
     * Identifies a special facet for the element
     *
     */
    Facet facet() default Facet.NONE;
}
