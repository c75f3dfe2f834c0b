/*
 * Groups attribute assertions for a table column under a result name. A field locator identifies
 * the column. The type is a resolvable value and declares its own portable tag.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;

public interface IUiColumnAssertion extends IValue, IHasAttributeAssertions, IResolvableValue {
    public static final String PORTABLE_TAG = "uiColumnAssertion";

    public String getResultName();

    public void setResultName(final String resultName);
    
    /**
     * The field locator is a structured IUiLocatorValue rather than a plain locator string.
     */
    public IUiLocatorValue getFieldLocator();
    
    public void setFieldLocator(final IUiLocatorValue fieldLocator);
}
