/*
 * Declares a serializable, portable capture of values in separate substitution, parameter and
 * variable lists, together with a current updated sequence number.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;
import java.util.List;

public interface IValueSnapshot extends Serializable, IPortable {

    String PORTABLE_TAG = "valueSnapshot";

    int getCurrentUpdatedSeq();

    List<IValueSnapshotValue> getSubstitutionValues();
    List<IValueSnapshotValue> getParameterValues();
    List<IValueSnapshotValue> getVariableValues();
}
