/*
 * Marks a portable UI gesture value that is described by a URI string.
 */
package com.elridor.core.model.base.api;

public interface IUiGestureValue extends IValue, IHasUriString, IPortable {

}
