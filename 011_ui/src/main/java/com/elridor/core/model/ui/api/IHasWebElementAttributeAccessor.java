package com.elridor.core.model.ui.api;

import com.elridor.core.model.ui.java.IWebElementAttributeAccessor;

/**
 * Exposes the IWebElementAttributeAccessor that reads attributes from a web element, and allows
 * replacing it.
 */
public interface IHasWebElementAttributeAccessor {
    public IWebElementAttributeAccessor getWebElementAttributeAccessor();

    public void setWebElementAttributeAccessor(IWebElementAttributeAccessor webElementAttributeAccessor);
}
