/*
 * Static creators that each build one assertion implementation and return it typed as its
 * interface. Field and column assertions take a result name, the attribute assertion takes an
 * attribute name, and the page assertion takes nothing. Arguments go straight to the constructors
 * unchecked, and every call returns a new object.
 */
package com.elridor.core.model.ui.java;

import com.elridor.core.model.ui.api.IUiAttributeAssertion;
import com.elridor.core.model.ui.api.IUiColumnAssertion;
import com.elridor.core.model.ui.api.IUiFieldAssertion;
import com.elridor.core.model.ui.api.IUiPageAssertion;

/**
 * Factory for making Provar UI related model objects.
 */
public class UiModelFactory {

	public static IUiFieldAssertion makeUiFieldAssertion(String resultName) {
		IUiFieldAssertion result = new UiFieldAssertionImpl(resultName);
		
		return result;
	}

	public static IUiColumnAssertion makeUiColumnAssertion(String resultName) {
		IUiColumnAssertion result = new UiColumnAssertionImpl(resultName);
		
		return result;
	}

	public static IUiPageAssertion makeUiPageAssertion() {
		IUiPageAssertion result = new UiPageAssertionImpl();
		
		return result;
	}

	public static IUiAttributeAssertion makeUiAttributeAssertion(String attributeName) {
		IUiAttributeAssertion result = new UiAttributeAssertionImpl(attributeName);
		
		return result;
	}
}
