/*
 * Declares a runtime field annotation, marked as a value type, giving a field's content MIME type
 * and the reader class for that content.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.testapi.IFormattedContentReader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@ValueTypeAnnotation
public @interface FormattedContentType
{
    /**
     * When omitted, the content is declared as "text/plain".
     */
    public String mimetype() default "text/plain";

    /**
     * The default is the bound type itself rather than a subtype, because the attribute cannot be
     * null; a consumer can compare against this class to see that no reader was chosen.
     */
    public Class<? extends IFormattedContentReader> reader() default IFormattedContentReader.class;
}
