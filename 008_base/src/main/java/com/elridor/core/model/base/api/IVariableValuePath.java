/*
 * Declares a portable path element made of an element name and an IVariableValuePathFilter.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

public interface IVariableValuePath extends IPortable {

    String getElementName();
    IVariableValuePathFilter getFilter();
}
