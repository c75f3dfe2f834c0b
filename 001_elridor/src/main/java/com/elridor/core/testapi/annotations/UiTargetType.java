package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameters to the <b>junit</b> implementation that are associated with Web element locators (target) must be decorated 
 * with the @UiTargetType annotation. These parameters can be specified as Strings which may be short hand 
 * xpath and css locator ids that match a registered package declared elsewhere, or they can be 
 * Selenium By selector objects that are resolved in the junit environment.
 * 
 *
 */
@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
public @interface UiTargetType {

}
