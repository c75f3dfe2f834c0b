/*
 * Declares a runtime type annotation, marked as a title provider, that describes a page control by
 * title, summary, remarks, HTML and JavaScript file names, a match XPath and optional accessor
 * classes.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.java.IWebElementAttributeAccessor;
import com.elridor.core.model.ui.java.IWebElementValueAccessor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@TitleProvider
public @interface PageControl
{
    // All six string attributes default to empty, so a bare @PageControl is legal.
    public String title() default "";

    public String summary() default "";

    public String remarks() default "";

    public String htmlFile() default "";

    public String javascriptFile() default "";

    public String matchXPath() default "";

    // Both accessor attributes default to their bound type itself, since null is not allowed;
    // comparing against that class tells a consumer that no specific accessor was given.
    public Class<? extends IWebElementValueAccessor> valueAccessor() default IWebElementValueAccessor.class;

    public Class<? extends IWebElementAttributeAccessor> attributeAccessor() default IWebElementAttributeAccessor.class;
}
