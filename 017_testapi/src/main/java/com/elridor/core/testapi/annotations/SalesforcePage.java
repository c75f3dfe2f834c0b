package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.api.UiFacet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type-level and kept at runtime. SalesforcePageBindingAnalyzer reads object, action, recordType,
 * page, lightningComponent, frame, scontrol, namespacePrefix and urlMatch from it.
 */
@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@PageObject(
		astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectAstAnalyser",
		astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui")
@TitleProvider
@UrlMatchProvider
@BindingProvider(analyzer = SalesforcePageBindingAnalyzer.class)
@FieldFacetProviders(providers = {
		@FieldFacetProvider(facet = UiFacet.MESSAGE, provider = SfFieldMessageFacetProvider.class),
})
public @interface SalesforcePage {

	/**
	 * The title of the page. For standard Salesforce pages, this can be the name of the object.
	 * @return
	 */
	public String title() default "";

	// summary, remarks and title are not read by SalesforcePageBindingAnalyzer.
	public String summary() default "";

	public String remarks() default "";

	/**
	 * The salesforce object this page relates to. This is used in conjunction with the action
	 * property to generate the url calls for create page, or edit page.
	 * @return
	 */
	public String object() default "";

	/**
	 * The Visualforce page name. The needs to be generated with the namespacePrefix attribute.
	 * @return
	 */
	public String page() default "";

	/**
	 * The Lightning web component to use. The needs to be generated with the namespacePrefix attribute.
	 * This must be  fully name which included and namespace, for example, "namespace:component".
	 * The namespace value will  be prefixed, if namespacePrefix != null
	 * @return
	 */
	public String lightningComponent() default "";

	/**
	 * The namespace prefix for a Visualforce page, Lightning Web Component, or SControl 
	 * associated with the page
	 * @return
	 */
	public String namespacePrefix() default "";

	// When non-empty, this is passed into the model binding as the recordType parameter.
	public String recordType() default "";
	
	/**
	 * The type of action: new, new-account, new-buyer, new-competitor, new-contact,
	 * new-individualplan, new-lead, new-member, new-plan, new-productregistration, 
	 * new-open_potential,new-quote, new-retail, new-sample,
	 * search, search-all, search-global
	 */
	public String action() default "";
	
	/**
	 * The relative URL provides the relative path to the page within a frame; it may contain 
	 * a query string.
	 * @return
	 */
	public String relativeUrl() default "";

	/**
	 * The URL match provides a list of URL query strings that can be used to identify the 
	 * page when it is loaded into the browser.
	 * @return
	 */
	public String [] urlMatch() default {};
	
	public String onEnteringButton() default "";

	public String onLeavingButton() default "";

	// window is not read by the binding analyzer.
	public String window() default "";

	// When non-empty, this appears in the model binding as frameLocator, not frame.
	public String frame() default "";

	public String connection() default "";
	
	// Empty by default. Like the button and connection members, it is not read by the binding
	// analyzer.
	public String urlQueryString() default "";

	/**
	 * A label for the page. This can be the label used in Classic Salesforce.
	 * This may be an SControl's name.
	 * @return
	 */
	public String scontrol() default "";

}
