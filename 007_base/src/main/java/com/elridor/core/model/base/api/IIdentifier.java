/*
 * Serializable, portable identifier that can render itself as a string.
 */
package com.elridor.core.model.base.api;

import java.io.Serializable;

public interface IIdentifier extends Serializable, IPortable {

	String asString();

}
