package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.ANNOTATION_TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageObjectReferenceAnalyser
{
    /**
     * The analyser used to analyse if this element in the AST is a PageObjectReference
     */
    public String astAnalyser() default "";

    /**
     * Same analyser, plugin id and priority trio as PageObjectField, with priority defaulting to
     * 0.
     */
    public String astAnalyserPluginId() default "";

    public int astAnalyserPriority() default 0;
}
