package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.thoughtworks.selenium.Selenium;

import java.lang.annotation.Annotation;

/**
 * Interface to be implemented by all page object wait implementations
 *
 */
public interface IPageObjectWaitImplementation {
	/**
	 * @param selenium
	 *            The Selenium (selenium1) object
	 * @param driver
	 * 		      The search context of the wait
	 * @param waitObjectOrValue
	 *            The object to wait for (e.g. a WebElement)
	 * @param waitAnnotation
	 *            The wait annotation being processed
	 */
	public void doWait(IRuntimeConfiguration runtimeConfiguration,
			IRuntimeConnection runtimeConnection, Selenium selenium,
			Object driver, Object waitObjectOrValue,
			Annotation waitAnnotation);
}
