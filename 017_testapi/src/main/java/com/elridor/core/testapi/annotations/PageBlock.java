/*
 * Declares an attribute-less runtime type annotation whose only role is to carry the
 * PageObjectBlock meta-annotation, so tools can recognise page block types.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
@PageObjectBlock
public @interface PageBlock
{
}
