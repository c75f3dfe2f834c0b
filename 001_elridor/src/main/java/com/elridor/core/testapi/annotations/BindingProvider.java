/*
 * Meta-annotation kept at runtime that names the IAnnotationBindingAnalyzer class able to derive
 * bindings from the annotation it marks; SalesforcePage uses it.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.testapi.IAnnotationBindingAnalyzer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindingProvider {
    Class<? extends IAnnotationBindingAnalyzer> analyzer();
}
