/*
 * Reads named attributes of a located UI element and returns them as a named value list. The
 * constants are the attribute names that callers and implementations share, such as value, label,
 * visibility, focus, options and row counts.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IUiTargetValue;

import java.util.List;

import org.openqa.selenium.WebElement;

public interface IUiAttributeAccessor {
    public static final String VALUE = "value";

    public static final String LABEL = "label";

    public static final String MESSAGE = "message";

    public static final String DISABLED = "disabled";

    public static final String READ_ONLY = "readOnly";

    public static final String INLINE_EDITABLE = "inlineEditable";
    
    public static final String IN_VIEW = "inView";

    public static final String OPTIONS = "options";

    public static final String FOCUSED = "focused";

    public static final String VISIBLE = "visible";
    
    /**
     * Two row counts are kept apart: one for rows displayed and one for the total.
     */
    public static final String DISPLAY_ROW_COUNT = "displayRowCount";
    
    public static final String TOTAL_ROW_COUNT = "totalRowCount";

    public static final String AVAILABLE_ACTIONS = "availableActions";

    /**
     * Receives the resolution context, target, locator and facet together with the already found
     * WebElement and the assertions to check. An implementation therefore has both the element and
     * the requested attributes in hand.
     */
    public INamedValueListValue getAttributes(final IUiLocatorResolutionContext context,
            final IUiTargetValue target,
            final IUiLocatorValue uiLocatorValue,
            final UiFacet uiFacet,
            final WebElement webElement,
            final List<IUiAttributeAssertion> attributeAssertions);
}
