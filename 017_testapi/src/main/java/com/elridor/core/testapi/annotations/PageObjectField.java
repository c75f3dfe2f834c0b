package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker that this Field is page object field such as @AuraBy.
 */
@Target(value = ElementType.ANNOTATION_TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageObjectField
{
    /**
     * The analyser used to analyse if this element in the AST is a PageObjectField
     */
    public String astAnalyser() default "";

    /**
     * Plugin id paired with astAnalyser; the Salesforce locator annotations set
     * com.elridor.plugins.sf.eclipse.ui.
     */
    public String astAnalyserPluginId() default "";

    /**
     * Defaults to 0; AuraBy, FindBySalesforceLabel and GroupBy all set 100.
     */
    public int astAnalyserPriority() default 0;

    // Class names are given as Strings rather than Class objects.
    public String uiValueTranslator() default "";
}
