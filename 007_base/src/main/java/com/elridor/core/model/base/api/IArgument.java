/*
 * Argument owned by an IHasArguments parent and tied to a parameter by id. It holds one value,
 * carries validation markers and change support, and supports lookup by path and visitor
 * traversal.
 */
package com.elridor.core.model.base.api;

public interface IArgument extends IHasValue, IWithPropertyChangeSupport, ITestTreeItem, IHasValidationMarkers {
	public IIdentifier getParameterId();

	public IHasArguments getParent();

	public void setParent(IHasArguments parent);

	public Object findValue(IValuePath path);

	void accept(IValueVisitor visitor, IValuePath valuePath);
}
