/*
 * Portable declaration of a named UI variable, with a settable binding string and an untyped
 * binding source object.
 */
package com.elridor.core.model.ui.api;

import com.elridor.core.serialization.api.IPortable;

public interface IUiVariableDeclaration extends IPortable {
	public static final String PORTABLE_TAG = "uiVariable";

	String getName();

	String getBinding();

	void setBinding(String binding);

	Object getBindingSource();

	void setBindingSource(Object bindingSource);
}
