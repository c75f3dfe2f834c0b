/*
 * Holds URL query parameters as IParameter entries that can be replaced, added or removed.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasUrlQueryParameters {
	
    public List<IParameter>         getUrlQueryParameters();
    /**
     * Lookup works by IIdentifier or by name. An identifier keeps matching a parameter after the
     * parameter has been renamed.
     */
    public IParameter               getUrlQueryParameter(IIdentifier id);
    public IParameter               getUrlQueryParameter(String name);

    public void                     setUrlQueryParameters(List<IParameter> parameters);
    public void                     addUrlQueryParameter(IParameter parameter);
    public void                     removeUrlQueryParameter(IParameter parameter);

}
