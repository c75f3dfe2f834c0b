package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation that describes an attribute of the page.
 *
 * To declare a page attribute, add an annotated field to the page. For example:
 *
 * <pre>
 * <code>
 *      &#064;PageAttribute(title="MyAttribute", scriptFile="MyAttribute.py")
 *      public String myPageAttribute;
 * </code>
 * </pre>
 *
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageAttribute
{

	/**
	 * An optional human readable title
	 */
	String title() default "";

	/**
	 * The script file to run to get the attribute data
	 */
	String scriptFile();

}
