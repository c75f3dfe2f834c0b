package com.elridor.core.model.ui.api;

import com.elridor.core.model.ui.java.IWebElementValueAccessor;

/**
 * Exposes the IWebElementValueAccessor used for a web element's value, and allows replacing it.
 */
public interface IHasWebElementValueAccessor {
    public IWebElementValueAccessor getWebElementValueAccessor();

    public void setWebElementValueAccessor(IWebElementValueAccessor webElementValueAccessor);
}
