package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;

import java.lang.annotation.Annotation;

/**
 * Interface supporting the ability to provide additional page object operations and capabilities, including page and
 * field wait support.
 */
public interface IPageObjectWaitImplementation {

	/**
	 * Prepares a wait described by waitAnnotation. It takes the same arguments as doWait.
	 */
	void primeWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext,
			Object forFieldValue, Annotation waitAnnotation);

	/**
	 * Performs the wait. Implementations may reject annotation types they do not handle; FieldWait
	 * does this with IllegalArgumentException.
	 */
	void doWait(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, ProvarSeleniumDriver selenium, Object searchContext,
			Object forFieldValue, Annotation waitAnnotation);
}
