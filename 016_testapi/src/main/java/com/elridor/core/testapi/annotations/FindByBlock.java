package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation as a replacement for the @FindBy to describe how to locate a block on an app page, either by an explicit
 * locator (similar to {@link org.openqa.selenium.support.FindBy} annotation) or by locating its heading label.
 * <p>
 * An example might be:
 *
 * <pre>
 * <code>
 *  &#064;FindByBlock(label = "Serial Number", labelOperator = Operator.Equals)
 *  private WebElement serialNumberBlock;
 * </code>
 * </pre>
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FindByBlock
{

    /**
     * The locator. If you pass a value then we use that to do a findElement(By.xpath(locator), otherwise we'll search for the element
     * using other properties, like label.
     */
    String locator() default "";

    /**
     * The locator of the label element of the block.
     */
    String labelLocator() default "";

    /**
     * The text that you expect on the page. If the attribute normaliseLabel is set to true (the default) we will strip known
     * non-alphanumeric text as we search.
     */
    String label() default "";

    /**
     * The comparison type applied to the label text.
     */
    Operator labelOperator() default Operator.Ignore;

    /**
     * If set to true (default) we will strip non-alpha text as we search label text that should be contained within the in-app label
     */
    boolean normaliseLabel() default true;

    /**
     * Annotation members cannot default to null, so void.class means no dialog strategy is given;
     * tabStrategy and pageSectionStrategy below follow the same rule.
     */
    Class<?> dialogStrategy() default void.class;

    Class<?> tabStrategy() default void.class;

    /**
     * An empty string means no header locator is set; activator and expander use the same
     * empty-means-unset convention.
     */
    String headerLocator() default "";

    String activator() default "";

    Class<?> pageSectionStrategy() default void.class;

    String expander() default "";
}
