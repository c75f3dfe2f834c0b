/*
 * Output argument linked to a parameter by id and owned by an IHasOutputArguments. It names its
 * result with an IValue and sets the scope the result is stored in.
 */
package com.elridor.core.model.base.api;

public interface IOutputArgument extends IWithPropertyChangeSupport, ITestTreeItem {
	IIdentifier getParameterId();

	IHasOutputArguments getParent();

	void setParent(IHasOutputArguments parent);

	IValue getResultName();

	void setResultName(IValue resultName);

	ValueScope getResultScope();

	void setResultScope(ValueScope resultScope);
}
