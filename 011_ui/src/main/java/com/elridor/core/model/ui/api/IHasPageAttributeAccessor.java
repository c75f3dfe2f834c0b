/*
 * Exposes a page attribute accessor held as a string.
 */
package com.elridor.core.model.ui.api;

public interface IHasPageAttributeAccessor {
    public String getPageAttributeAccessor();

    public void setPageAttributeAccessor(final String pageAttributeAccessor);
}
