package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation as a replacement for the @FindBy to describe how to locate a control on an app page, by locating its
 * label. This handles as many scenarios as possible, exposing an element from xpath (similar to
 * {@link org.openqa.selenium.support.FindBy} annotation), a label locator + a control locator (an xpath designed to locate the
 * control relative to the label)
 * <p>
 * An example might be:
 *
 * <pre>
 * <code>
 *  &#064;FindByLabel(label = "Serial Number", controlLocator = "/../../div/span/a") // Click the link below "Serial Number", which is 3 div hierarchies "up" from
 *                                                                  // the label
 *  private WebElement serialNumber;
 * </code>
 * </pre>
 *
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FindByLabel
{

    /**
     * The text that you expect on the page.
     */
    String label() default "";

    /**
     * The type of label lookup / translation between label and path to locate it. Auto will attempt to do this automatically
     */
    LabelType labelType() default LabelType.Auto;

    /**
     * A key to lookup the label text.
     */
    String labelKey() default "";

    /**
     * Qualifies the element type that we are looking for. e.g. div, or li
     */
    String qualifierXpath() default "";

    /**
     * The xpath to apply to the label itself, e.g. span, a, or label
     */
    String labelXpath() default "";

    /**
     * The control, or value to return
     */
    String controlXpath() default "";

    /**
     * Specify a complex strategy to locate this element
     */
    Class<?> strategy() default void.class;

    /**
     * The locator of a label element
     */
    String labelLocator() default "";

    /**
     * The locator of a control element
     */
    String controlLocator() default "";
}
