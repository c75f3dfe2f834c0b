package com.elridor.core.testapi.annotations;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.ui.api.UiFacet;

import java.util.List;

import org.openqa.selenium.WebElement;

public interface IFieldFacetProvider
{
    /**
     * Returns the WebElements which represent a particular facet within a field
     * @param runtimeConfig
     * @param parentWebElement
     * @param facet
     */
    public List<WebElement> getWebElementForFacet(IRuntimeConfiguration runtimeConfig, WebElement parentWebElement, UiFacet facet);
}
