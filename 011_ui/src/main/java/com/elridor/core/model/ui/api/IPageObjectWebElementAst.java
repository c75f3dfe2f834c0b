package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.ITypedValue;

/**
 * A page object field node that is also a typed value.
 */
public interface IPageObjectWebElementAst extends IPageObjectFieldAst, ITypedValue {
}
