/*
 * Runtime type annotation with no attributes, meta-annotated with PageObjectFrame to mark page
 * frame classes.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@PageObjectFrame()
public @interface PageFrame {
}
