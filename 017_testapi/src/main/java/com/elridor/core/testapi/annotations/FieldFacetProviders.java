/*
 * Declares a meta-annotation that holds several FieldFacetProvider entries on one annotation type.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for meta annotations.
 */
@Target(value = ElementType.ANNOTATION_TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FieldFacetProviders
{
    public FieldFacetProvider[] providers();
}
