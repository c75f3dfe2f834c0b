/*
 * Argument value that refers to an anchored value through a serializable id rather than holding
 * the value itself.
 */
package com.elridor.core.model.base.api;

import java.io.Serializable;

public interface IAnchoredArgumentValueReference extends IArgumentValue {
	Serializable getAnchoredValueId();
}
