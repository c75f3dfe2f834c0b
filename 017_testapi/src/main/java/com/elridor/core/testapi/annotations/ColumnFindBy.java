/*
 * Declares a runtime field annotation that pairs a required Selenium @FindBy locator with an
 * optional grouping @FindBy.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ColumnFindBy
{
    public FindBy findBy();

    public FindBy groupBy() default @FindBy();
}
