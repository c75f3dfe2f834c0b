package com.elridor.core.testapi.annotations;

import com.elridor.core.model.base.api.UiWaitTypes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The UiWaitType is used to indicate that a field corresponds to a UI Wait, and 
 * what type of UI wait a field is.
 * 
 * 
 *
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface UiWaitType {

	// Defaults to None, so a field marked without a mode carries no wait type.
	UiWaitTypes mode() default UiWaitTypes.None;

}
