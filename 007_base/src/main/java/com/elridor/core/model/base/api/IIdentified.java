/*
 * Element whose identity is a settable IIdentifier.
 */
package com.elridor.core.model.base.api;

public interface IIdentified {
	IIdentifier getId();

	void setId(IIdentifier id);
}
