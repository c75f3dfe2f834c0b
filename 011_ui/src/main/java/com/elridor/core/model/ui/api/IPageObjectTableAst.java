package com.elridor.core.model.ui.api;

/**
 * A page object field node that also names the class used for table rows.
 */
public interface IPageObjectTableAst extends IPageObjectFieldAst {

    String getRowClass();
}
