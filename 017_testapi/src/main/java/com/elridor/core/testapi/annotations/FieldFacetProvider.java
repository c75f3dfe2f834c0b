package com.elridor.core.testapi.annotations;

import com.elridor.core.model.ui.api.UiFacet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used for meta annotations.
 * <p>
 * Specifies the IFieldFacetProvider that derives available facets
 */
@Target(value = ElementType.ANNOTATION_TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FieldFacetProvider
{
    /**
     * The provider is given as a Class object, so it must be on the compile classpath.
     */
    public Class<? extends IFieldFacetProvider> provider();

    public UiFacet facet();
}
