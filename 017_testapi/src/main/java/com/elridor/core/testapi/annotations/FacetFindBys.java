package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used on fields, that can be referenced in different places in the DOM, relative to different parts
 * of the structure of the field.
 *
 * <p>The provided List<FacetFindBy> should be ordered most specific first, e.g. value and then page, to avoid
 * overly general @FindBys matching things they shouldn't.
 *
 */
@Target({ ElementType.FIELD, ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FacetFindBys
{
    /**
     * Array, as java annotations do not support List<FacetFindBy> attributes
     */
    public FacetFindBy[] value();
}
