/*
 * Declares one serializable, portable snapshot entry: an IValue together with the name and
 * ValueScope attached to it.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;

public interface IValueSnapshotValue extends Serializable, IPortable {

    String PORTABLE_TAG = "snapshotValue";

    public String getValueName();
    public ValueScope getValueScope();
    public IValue getValue();
}
