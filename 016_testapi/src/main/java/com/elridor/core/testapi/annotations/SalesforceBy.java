package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Locates HTML elements by a component xpath, as might ordinarily be done through a
 * {@link org.openqa.selenium.By} implementation.
 *
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SalesforceBy
{
    /**
     * The xpath of the component element that should be located
     */
    String componentXPath();
}
