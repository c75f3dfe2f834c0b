package com.elridor.core.model.ui.api;

/**
 * A page object field node that also names a block class.
 */
public interface IPageObjectReferenceAst extends IPageObjectFieldAst {

    String getBlockClass();
}
