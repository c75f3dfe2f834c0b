/*
 * Groups three wait annotations that can be placed on types or fields, each linked through
 * PageObjectWait to the class that performs the wait. Element waits on a Selenium FindBy locator,
 * Field on a field named by a string, and Timed for a fixed number of seconds.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.testapi.FieldWait;
import com.elridor.core.testapi.IPageObjectWaitImplementation;
import com.elridor.core.testapi.TimedWait;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PageWait {
    @Target({ElementType.TYPE, ElementType.FIELD})
    @PageObjectWait(implementation = IPageObjectWaitImplementation.class)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Element {
        WaitFor waitFor() default WaitFor.ElementToBePresent;

        // Has no default, so every Element wait must give a locator.
        FindBy findBy();

        // Defaults to 10, and the interval below defaults to 500, so a default wait spans twenty
        // intervals.
        int timeoutSeconds() default 10;

        int intervalMilliseconds() default 500;

        // Declared inside each nested annotation, so Element.WaitFor and Field.WaitFor are
        // separate enum types.
        public enum WaitFor {
            ElementToBePresent,
            ElementToBeClickable
        }
    }

    @Target({ElementType.TYPE, ElementType.FIELD})
    @PageObjectWait(implementation = FieldWait.class)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Field {
        WaitFor waitFor() default WaitFor.FieldToBePresent;

        // Empty by default, so the compiler accepts a Field wait that names no field.
        String field() default "";

        int timeoutSeconds() default 10;

        int intervalMilliseconds() default 500;

        public enum WaitFor {
            FieldToBePresent,
            FieldToBeClickable
        }
    }

    @Target({ElementType.TYPE, ElementType.FIELD})
    @PageObjectWait(implementation = TimedWait.class)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Timed {
        // Defaults to 2 when @PageWait.Timed is written bare; silent defaults to false.
        int durationSeconds() default 2;

        boolean silent() default false;
    }
}
