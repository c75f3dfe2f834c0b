/*
 * Exposes a single locator extension string.
 */
package com.elridor.core.model.ui.api;

public interface IHasLocatorExtension {
    public String getLocatorExtension();

    public void setLocatorExtension(final String locatorExtension);
}
