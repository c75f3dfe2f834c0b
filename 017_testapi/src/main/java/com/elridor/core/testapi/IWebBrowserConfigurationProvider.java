package com.elridor.core.testapi;

import com.elridor.core.model.base.api.ISelectedBrowserConfiguration;

/**
 * Interface supporting the access to web browser configurations to be used for the
 * execution of a test clause.
 */
public interface IWebBrowserConfigurationProvider {

	/**
	 * Resolve the web browser configuration specified using the supplied profile and version data.
	 * @param profile the name of the profile; e.g. chrome, htmlunit, safari etc.
	 * @param version the version of the test execution runtime; e.g. 76.x.
	 * @param reference the reference, if any, associated with the test environment to which the 
	 * configuration applies; e.g. cx-tests or BrowserStack-1.
	 */
	ISelectedBrowserConfiguration getWebBrowserConfiguration(String profile, String version, String reference);
}
