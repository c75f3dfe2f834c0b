package com.elridor.core.testapi.annotations;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.ui.api.UiFacet;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Retrieves the web elements that could contain an error message for a page field.
 *
 */
public class SfFieldMessageFacetProvider implements IFieldFacetProvider
{
    /**
     * Returns the web elements that could contain an error message for a page field.
     *
     * @param runtimeConfiguration the current runtime configuration
     * @param field the {@link WebElement} representation of the field for which an error message might be associated
     * @param facetName the requested facet
     * @return the error message elements found for the given field
     */
    @Override
    public List<WebElement> getWebElementForFacet(IRuntimeConfiguration runtimeConfiguration, WebElement field, UiFacet facetName)
    {
        // Searches from the nearest enclosing table cell for any div whose class contains
        // errorMsg. The facet name is ignored, and an empty list means no message element was
        // found.
        List<WebElement> fieldErrors = field.findElements(By.xpath("ancestor::td[1]//div[contains(@class,'errorMsg')]"));
        return fieldErrors;
    }
}
