package com.elridor.core.testapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows you to specify what MIME type this
 * field's data should be exported in.
 *
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface TestRunExporter {

	/**
	 * Specify the MIME type of the data being exported.
	 * If this is not specified, the exporter will default to
	 * application/pdf.
	 *
	 * @return
	 */
	public String mimetype() default "application/pdf";

}
