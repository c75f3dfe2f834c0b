package com.elridor.core.testapi;

import org.openqa.selenium.SearchContext;

/**
 * Interface supporting the creation of page objects for testing.
 */
public interface IPageFactory {

	/**
	 * Initialises a page object's fields against the given search context, using the supplied
	 * driver.
	 */
	void initialisePageObject(ProvarSeleniumDriver selenium, SearchContext searchContext, Object pageObject);
}
