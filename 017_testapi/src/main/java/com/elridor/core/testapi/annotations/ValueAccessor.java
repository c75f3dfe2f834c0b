/*
 * Field annotation that names accessor classes for a web element's value and attributes. Each
 * member defaults to its interface type itself, so a reader can tell it was not set by comparing
 * it with IWebElementValueAccessor.class or IWebElementAttributeAccessor.class.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.java.IWebElementAttributeAccessor;
import com.elridor.core.model.ui.java.IWebElementValueAccessor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ValueAccessor {
	public Class<? extends IWebElementValueAccessor> valueAccessor() default IWebElementValueAccessor.class;
	public Class<? extends IWebElementAttributeAccessor> attributeAccessor() default IWebElementAttributeAccessor.class;
}
