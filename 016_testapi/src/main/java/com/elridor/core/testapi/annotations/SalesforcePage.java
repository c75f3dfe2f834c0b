package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.api.UiFacet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a page object class to a Salesforce page or component.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PageObject( //
    astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectAstAnalyser", //
    astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui")
@TitleProvider
@UrlMatchProvider
@BindingProvider(analyzer = SalesforcePageBindingAnalyzer.class)
@FieldFacetProviders(providers = //
    {
        @FieldFacetProvider(facet = UiFacet.MESSAGE, provider = SfFieldMessageFacetProvider.class)//
})
public @interface SalesforcePage
{
    /**
     * An optional human readable title
     */
    String title() default "";

    /**
     * Describes a brief summary of the salesforce page or element.
     */
    String summary() default "";

    /**
     * Provides free form text.
     */
    String remarks() default "";

    /**
     * The API name of the associated object, e.g. Account
     */
    String object() default "";

    /**
     * The name of a Visualforce page.
     */
    String page() default "";

    /**
     * Provides a scontrol name.
     */
    String scontrol() default "";

    /**
     * Describes a specific Lightning component resource; superseded by {@link #auraComponent()}.
     */
    @Deprecated
    String lightningComponent() default "";

    /**
     * Describes a specific Aura resource.
     */
    String auraComponent() default "";

    /**
     * (Optional) Namespace prefix, e.g. a prefix of <code>abc</code> turns a page name <code>exam</code> into
     * <code>abc__exam</code>.
     */
    String namespacePrefix() default "";

    /**
     * Optional name for restricting Object to a specific recordType.
     */
    String recordType() default "";

    /**
     * The action being performed on the page, e.g. new or edit.
     */
    String action() default "";

    /**
     * A url that is appended to our start point.
     */
    String relativeUrl() default "";

    /**
     * Defines the set of possible URLs that this SalesforcePage covers
     */
    String[] urlMatch() default
    {};

    /**
     * Buttons that should be hit to enter this page.
     */
    String onEnteringButton() default "";

    /**
     * A button that should be hit to leave this page.
     */
    String onLeavingButton() default "";

    /**
     * (Optional) the window that contains the page.
     */
    String window() default "";

    /**
     * (Optional) the frame that contains the page.
     */
    String frame() default "";

    /**
     * Specifies an indirect connection type.
     */
    String connection() default "";

    /**
     * Allows the query string parameters for the page to be specified.
     */
    String urlQueryString() default "";

    /**
     * Describes a specific LightningWebComponent resource.
     *
     */
    String lightningWebComponent() default "";

}
