/*
 * Declares an attribute-less marker meta-annotation, usable only on annotation types, for tagging
 * annotations as page object references.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.ANNOTATION_TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageObjectReference
{
    // Marker
}
