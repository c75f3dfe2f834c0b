/*
 * Declares an assertion at page level, built from attribute assertions and resolvable as a value.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.resolvable.IResolvableValue;

public interface IUiPageAssertion extends IValue, IHasAttributeAssertions, IResolvableValue {
	public static final String PORTABLE_TAG = "uiPageAssertion";
}
