/*
 * Marks a portable UI target value that is described by a URI string.
 */
package com.elridor.core.model.base.api;

public interface IUiTargetValue extends IValue, IHasUriString, IPortable {

}
