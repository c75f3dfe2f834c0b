/*
 * Joins the name, title, documentation and typed value of a page attribute with a script file
 * path, and tags it 'pageAttribute' for IPortable.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

/**
 * An attribute belonging to a testable page
 * 
 */
public interface IAttribute extends IHasName, IHasTitle, IHasDocumentation, ITypedValue, IPortable {

    String PORTABLE_TAG = "pageAttribute";
    
    public String getScriptFile();
    public void setScriptFile(String scriptFile);

}
