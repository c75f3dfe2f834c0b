package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 *
 *         IValue that represents a URL on an application that will be loaded
 */
public interface IUrlValue extends IValue, IResolvableValue {

    /**
     * Returned as a string, so no URL parsing or checking happens here.
     */
    String getUrl();

}
