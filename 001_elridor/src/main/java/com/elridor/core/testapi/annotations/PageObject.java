/*
 * Meta-annotation for page-level annotations that names an AST analyser class, its plugin id and a
 * priority, as Page and SalesforcePage set them.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageObject {
    String astAnalyser() default "";

    String astAnalyserPluginId() default "";

    int astAnalyserPriority() default 0;
}
