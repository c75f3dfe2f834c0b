/*
 * Declares an assertion against one UI field, reached through a field locator and a row locator
 * string, whose outcome is stored under a result name.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IUiLocatorValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;

public interface IUiFieldAssertion extends IValue, IHasAttributeAssertions, IResolvableValue {
	public static final String PORTABLE_TAG = "uiFieldAssertion";

	String getResultName();
	
	void setResultName(String resultName);
	
	IUiLocatorValue getFieldLocator();
	
	void setFieldLocator(IUiLocatorValue fieldLocator);
	
	String getUiRowLocator();
	
	void setUiRowLocator(String uiRowLocator);	
}
