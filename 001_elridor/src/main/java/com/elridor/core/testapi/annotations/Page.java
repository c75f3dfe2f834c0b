/*
 * Runtime type annotation for page classes, itself marked as title provider, URL-match provider
 * and page object, with its AST analyser given as a fully qualified class name string. Every
 * attribute is optional: the strings are empty by default and urlMatch is an empty array.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@TitleProvider()
@UrlMatchProvider()
@PageObject(
        astAnalyser = "com.elridor.eclipse.ui.analysers.ast.pageobject.SeleniumPageObjectAstAnalyser"
)
public @interface Page {
    String title() default "";

    String summary() default "";

    String remarks() default "";

    String[] urlMatch() default {};

    String window() default "";

    String connection() default "";

    String relativeUrl() default "";

    String url() default "";
}
