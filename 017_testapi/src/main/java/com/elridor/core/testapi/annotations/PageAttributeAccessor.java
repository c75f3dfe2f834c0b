package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.java.IPageAttributeAccessor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used on meta annotations and types.
 * <p>
 * Specifies the IPageAttributeAccessor that derives available attributes at a particular level of hierarchy within
 * a page object.
 */
@Target(value =
{ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface PageAttributeAccessor
{
    // Required, with no default. The class is given as a Class object, unlike PageObjectField,
    // which names classes as strings.
    Class<? extends IPageAttributeAccessor> attributeAccessor();
}
