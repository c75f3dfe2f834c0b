/*
 * Marks a portable UI interaction value that is described by a URI string.
 */
package com.elridor.core.model.base.api;

public interface IUiInteractionValue extends IValue, IHasUriString, IPortable {

}
