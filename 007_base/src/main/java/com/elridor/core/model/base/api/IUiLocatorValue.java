/*
 * Marks a portable UI locator value that is described by a URI string.
 */
package com.elridor.core.model.base.api;

public interface IUiLocatorValue extends IValue, IHasUriString, IPortable {

}
