/*
 * Declares an attribute-less runtime marker annotation for methods, tagging them as page wait
 * executors.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value =
{ ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageWaitExecutor
{
}
