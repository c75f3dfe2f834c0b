/*
 * A component mapping for composite controls. It adds documentation, a typed value and a required
 * flag, and redeclares the string type accessors.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.ITypedValue;

public interface IUiCompositeControlMapping extends IUiComponentMapping, IHasDocumentation, ITypedValue {
    public String getType();
    
    public void setType(final String type);

    public boolean isRequired();
    
    public void setRequired(final boolean required);
}
