package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameters decorated with this annotation are used to define the nature of the gesture that is to be applied to a web element
 * in the Browser. 
 * 
 *
 */
@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface UiGestureType {

}
