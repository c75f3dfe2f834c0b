/*
 * Meta-annotation that names an AST analyser class, plugin id and priority, like PageObject;
 * SalesforceField carries it with the same values as PageObjectField.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageObjectTableAnalyser {
    String astAnalyser() default "";

    String astAnalyserPluginId() default "";

    int astAnalyserPriority() default 0;
}
