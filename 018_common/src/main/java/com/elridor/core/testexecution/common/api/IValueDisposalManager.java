/*
 * Disposes of a variable's value, given a key, a stack frame and the variable's id.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IValue;

public interface IValueDisposalManager {

    void disposeVariable(int key, int stackFrame, String variableId, IValue tecValue);

}
