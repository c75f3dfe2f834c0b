/*
 * Meta-annotation with the same analyser, plugin id and priority attributes as PageObject, placed
 * on field annotations such as SalesforceField.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageObjectField {
    String astAnalyser() default "";

    String astAnalyserPluginId() default "";

    int astAnalyserPriority() default 0;
}
