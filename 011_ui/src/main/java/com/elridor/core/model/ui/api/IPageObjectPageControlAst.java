/*
 * A page object field node that also carries a page control id and a page control name.
 */
package com.elridor.core.model.ui.api;

public interface IPageObjectPageControlAst extends IPageObjectFieldAst {
    String getPageControlId();

    void setPageControlId(String pageControlId);
    
    String getPageControlName();

    void setPageControlName(String pageControlName);
}
