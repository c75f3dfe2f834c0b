package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameters to the <b>junit</b> implementation that are associated with web element 
 * wait conditions must be decorated with the @UiWaitType annotation. The wait types 
 * that can be used will be bound to the parameter.  
 * 
 *
 */
@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface UiWaitType {

	
}
