/*
 * Meta-annotation that ties a wait annotation to the IPageObjectWaitImplementation class carrying
 * it out, as every nested type of PageWait and PageWaitAfter does.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.testapi.IPageObjectWaitImplementation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PageObjectWait {
    Class<? extends IPageObjectWaitImplementation> implementation();
}
