package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only its presence carries meaning; runtime retention lets reflection detect it.
 */
@Target(value = ElementType.FIELD)
@Retention(value = RetentionPolicy.RUNTIME)
@ValueTypeAnnotation
public @interface DraggableType
{
    // No attributes. Annotation exists just to set that element is draggable.
}
