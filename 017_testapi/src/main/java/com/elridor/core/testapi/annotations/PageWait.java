/*
 * Declares a runtime annotation for types and methods that sets a title, summary and four wait
 * flags. It also nests four wait annotations for types and fields, each naming its implementation
 * class through @PageObjectWait: background activity, element, field and timed. The nested types
 * are separate from the same-named ones in PageWaitAfter, so reflection must ask for the right
 * enclosing type.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.testapi.BackgroundActivityWait;
import com.elridor.core.testapi.ElementWait;
import com.elridor.core.testapi.FieldWait;
import com.elridor.core.testapi.TimedWait;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

@Target(value =
{ ElementType.TYPE, ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageWait
{
    public String title() default "";

    public String summary() default "";

    // All four boolean flags default to true, so writing one only matters when it is set to false.
    public boolean interactionBeforeWait() default true;

    public boolean interactionAfterWait() default true;

    /**
     * Screen navigation events can include clicking on tabs, buttons and links to other pages.
     */
    public boolean screenNavigationWait() default true;

    public boolean tableLoadWait() default true;

    // Names BackgroundActivityWait as its implementation; targets types and fields, unlike the
    // enclosing METHOD-capable annotation.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = BackgroundActivityWait.class)
    public @interface BackgroundActivity
    {
        // The -1 default is a value no real timeout in seconds takes, so an omitted timeout can be
        // told apart from any given one.
        public int timeoutSeconds() default -1;

        // Milliseconds, so the default 500 is half a second and the initial delay default 250 is a
        // quarter second.
        public int intervalMilliseconds() default 500;

        public int initialDelayMilliseconds() default 250;

        // Defaults to an empty array, not null, so a consumer can iterate it without a null check.
        public String[] excludeUrls() default
        {};
    }

    // Names ElementWait as its implementation and pairs a Selenium locator with the condition to
    // wait for.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = ElementWait.class)
    public @interface Element
    {
        // Without an explicit choice, waitFor is ElementToBePresent.
        public static enum WaitFor
        {
            ElementToBePresent,
            ElementToBeClickable,
        }

        public WaitFor waitFor() default WaitFor.ElementToBePresent;

        // The only attribute here without a default, so every @PageWait.Element must give a
        // locator.
        public FindBy findBy();

        public int timeoutSeconds() default -1;

        public int intervalMilliseconds() default 500;
    }

    // Names FieldWait as its implementation, identifying the target by a field name string rather
    // than a locator.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = FieldWait.class)
    public @interface Field
    {
        public static enum WaitFor
        {
            FieldToBePresent,
            FieldToBeClickable,
        }

        public WaitFor waitFor() default WaitFor.FieldToBePresent;

        // Defaults to empty, so unlike Element's findBy the target may be omitted.
        public String field() default "";

        public int timeoutSeconds() default -1;

        public int intervalMilliseconds() default 500;
    }

    // Names TimedWait as its implementation; it carries only a duration and a silent flag.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = TimedWait.class)
    public @interface Timed
    {
        // Two seconds when omitted; silent defaults to false.
        public int durationSeconds() default 2;

        public boolean silent() default false;
    }
}
