/*
 * Runtime type annotation for page classes. It is meta-annotated as a page object with its own
 * analyser and plugin id, as title and URL-match provider, and with a BindingProvider pointing to
 * SalesforcePageBindingAnalyzer. That analyser reads object, action, recordType, page,
 * namespacePrefix and frame; it does not read the other attributes.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PageObject(
        astAnalyser = "com.elridor.plugins.forcedotcom.ui.analysers.ast.SfPageObjectAstAnalyser",
        astAnalyserPluginId = "com.elridor.plugins.sf.eclipse.ui"
)
@TitleProvider()
@UrlMatchProvider()
@BindingProvider(
        analyzer = SalesforcePageBindingAnalyzer.class)
public @interface SalesforcePage {
    String title() default "";

    String summary() default "";

    String remarks() default "";

    String object() default "";

    String page() default "";

    String namespacePrefix() default "";

    String recordType() default "";

    String action() default "";

    String[] urlMatch() default {};

    String onEnteringButton() default "";

    String onLeavingButton() default "";

    String window() default "";

    String frame() default "";

    String connection() default "";

    String urlQueryString() default "";
}
