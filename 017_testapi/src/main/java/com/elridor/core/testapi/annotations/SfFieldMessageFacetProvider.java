/*
 * Finds the message elements for a field by climbing to its nearest enclosing td cell and
 * collecting every descendant div whose class contains errorMsg. The runtime configuration and
 * facet arguments are not used, and an empty list means no messages were found.
 */
package com.elridor.core.testapi.annotations;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.ui.api.UiFacet;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

public class SfFieldMessageFacetProvider implements IFieldFacetProvider {

	@Override
	public List<WebElement> getWebElementForFacet(
			IRuntimeConfiguration runtimeConfiguration, WebElement field, UiFacet facetName) {
		WebElement fieldWebEle = field;
		List<WebElement> fieldErrors = fieldWebEle.findElements(By.xpath(".//ancestor::td[1]//div[contains(@class,'errorMsg')]"));
		return fieldErrors;
	}

}
