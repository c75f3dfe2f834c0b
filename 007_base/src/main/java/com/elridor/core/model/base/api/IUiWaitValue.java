/*
 * Marks a portable UI wait value that is described by a URI string.
 */
package com.elridor.core.model.base.api;

public interface IUiWaitValue extends IValue, IHasUriString, IPortable {

}
