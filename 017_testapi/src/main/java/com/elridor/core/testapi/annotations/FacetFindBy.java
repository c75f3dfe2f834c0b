package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.api.UiFacet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.openqa.selenium.support.FindBy;

/**
 * Attribute of @FacetFindBys, combining a Facet from which the suppliedFindBy is relative
 */
@Target({ ElementType.ANNOTATION_TYPE, ElementType.FIELD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FacetFindBy
{
    /** The facet from which the @FindBy path specified in "findBy" is relative. */
    public UiFacet facet();

    // Defaults to true. facet and findBy have no defaults, so every use must supply both.
    public boolean relativeToField() default true;

    public FindBy findBy();
}
