package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.ITypedValue;

/**
 * A component mapping for a column that is also a typed value.
 */
public interface IUiColumnMapping extends IUiComponentMapping, ITypedValue {

}
