/*
 * Keeps a list of generated IParameter entries, looked up by name, and added at the end or at an
 * index. Adding and removing each have an overload with a boolean flag, loadEvent and exportable
 * respectively.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasGeneratedParameters {
        
    public List<IParameter> getGeneratedParameters();
    public IParameter getGeneratedParameter(String name);
    public void setGeneratedParameters(List<IParameter> parameters);
       
    public void addGeneratedParameter(IParameter parameter);
    public void addGeneratedParameter(IParameter parameter, boolean loadEvent);
    public void addGeneratedParameter(int i,IParameter parameter);
        
    public void removeGeneratedParameter(IParameter parameter);
    public void removeGeneratedParameter(IParameter parameter, boolean exportable);

}
