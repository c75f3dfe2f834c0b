/*
 * Declares a runtime annotation for types and fields with no attributes of its own, acting as a
 * namespace for four nested wait annotations: background activity, element, field and timed. Each
 * names its implementation through @PageObjectWait and repeats the attributes and defaults of the
 * same-named type in PageWait, but they are distinct types, so reflection has to look them up
 * under PageWaitAfter.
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

/**
 * Targets types and fields, whereas PageWait targets types and methods.
 */
@Target(value =
{ ElementType.TYPE, ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageWaitAfter
{
    // Uses the same BackgroundActivityWait implementation as PageWait.BackgroundActivity.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = BackgroundActivityWait.class)
    public @interface BackgroundActivity
    {
        // The -1 default is a value no real timeout in seconds takes, so an omitted timeout can be
        // told apart from a given one; the interval and delay defaults are 500 and 250
        // milliseconds.
        public int timeoutSeconds() default -1;

        public int intervalMilliseconds() default 500;

        public int initialDelayMilliseconds() default 250;

        public String[] excludeUrls() default
        {};
    }

    // Uses ElementWait; waitFor defaults to ElementToBePresent.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = ElementWait.class)
    public @interface Element
    {
        public static enum WaitFor
        {
            ElementToBePresent,
            ElementToBeClickable,
        }

        public WaitFor waitFor() default WaitFor.ElementToBePresent;

        // Required, so every @PageWaitAfter.Element must give a Selenium locator.
        public FindBy findBy();

        public int timeoutSeconds() default -1;

        public int intervalMilliseconds() default 500;
    }

    // Uses FieldWait and identifies the field by name, defaulting to empty.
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

        public String field() default "";

        public int timeoutSeconds() default -1;

        public int intervalMilliseconds() default 500;
    }

    // Uses TimedWait, lasting two seconds when durationSeconds is omitted.
    @Target(value =
    { ElementType.TYPE, ElementType.FIELD })
    @Retention(value = RetentionPolicy.RUNTIME)
    @PageObjectWait(implementation = TimedWait.class)
    public @interface Timed
    {
        public int durationSeconds() default 2;

        public boolean silent() default false;
    }
}
