package com.elridor.core.model.ui.java;

import com.elridor.core.model.base.api.IRuntimeConfiguration;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IUiInteractionValue;
import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.ui.api.UiFacet;

import java.util.List;

/**
 * Reads the value of a web element, or of a column of elements, and performs interactions on it,
 * for controls whose value is not the element's plain text.
 */
public interface IWebElementValueAccessor {

	String getValue(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, Object webDriver, Object webElement, String methodName, UiFacet facet);

	IValueListValue getColumnValues(IRuntimeConfiguration runtimeConfiguration, IRuntimeConnection runtimeConnection, Object webDriver, Object webElement, IUiLocatorValue locatorValue, String interactionName, UiFacet facet, List<String> attributeNames);

	boolean supportsInteraction(IRuntimeConfiguration runtimeConfiguration, String methodName);

	void doInteraction(IRuntimeConfiguration runtimeConfiguration, Object webDriver, Object webElement, String methodName, IUiInteractionValue parameters, UiFacet facet, Object value, boolean blur, boolean pressEnter) throws Exception;
}
