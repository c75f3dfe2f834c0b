/*
 * Field annotation, flagged as a value type through @ValueTypeAnnotation, that constrains a text
 * value's pattern, length, line count, MIME type and masking.
 */
package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD) 
@Retention(RetentionPolicy.RUNTIME) 
@ValueTypeAnnotation
public @interface TextType {

	public String regex() default "";
	
	public int minLength() default 0;
	
	/**
	 * Defaults to -1, unlike minLength's 0; maxLines shares the same -1 default.
	 */
	public int maxLength() default -1;
	
	public int maxLines() default-1;
	
	public String mimeType() default "text/plain";

	public boolean password() default false;
	
}
