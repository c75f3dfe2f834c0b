/*
 * Holds one find-by locator per facet name. The locators are available as a whole map or per
 * facet, and property change support notifies listeners.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IWithPropertyChangeSupport;

import java.util.Map;

public interface IHasFacetFindBys extends IWithPropertyChangeSupport {

    Map<String, IHasFindBy> getFacetFindBys();

    void setFacetFindBys(final Map<String, IHasFindBy> facetFindBys);

    IHasFindBy getFacetFindBy(final String facetName);
    
    void setFacetFindBy(final String facetName, IHasFindBy findBy);
}
