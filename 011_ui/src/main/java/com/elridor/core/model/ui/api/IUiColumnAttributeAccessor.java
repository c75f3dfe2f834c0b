/*
 * Extends attribute reading to table columns. It adds names for column values, column visibility
 * and column header text.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;

import java.util.List;

public interface IUiColumnAttributeAccessor extends IUiAttributeAccessor {
	public static final String COLUMN_VALUES = "columnValues";
	public static final String COLUMN_VISIBLE = "columnVisible";
	public static final String COLUMN_HEADER_TEXT = "columnHeaderText";

    /**
     * Unlike getAttributes, it takes a list of element holders and column names instead of one
     * WebElement and assertions. Column attributes are therefore read across several elements at
     * once.
     */
    public INamedValueListValue getColumnAttributes(final IUiLocatorResolutionContext context,
            final IUiTargetValue target,
            final IUiLocatorValue uiLocatorValue,
            final UiFacet uiFacet,
            final List<IHasWebElement> elements,
            final List<String> columnNames);
}
