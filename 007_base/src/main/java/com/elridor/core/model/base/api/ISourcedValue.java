package com.elridor.core.model.base.api;

import com.elridor.core.model.base.api.resolvable.IResolvableValue;

/**
 *
 *         IValue that stores its configuration as a URI
 */
public interface ISourcedValue extends IValue, IResolvableValue {

    /**
     * The URI is where this value's configuration is stored, so changing it reconfigures the
     * value.
     */
    String getUri();
    void setUri(String uri);

}
