/*
 * Describes one titled execution of a test item, placed by its parent's execution id, its index
 * within that parent and its iteration index.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IReference;

public interface ITestItemExecution extends IHasTitle {
    IReference getTestItemReference();
    String getExecutionId();
    String getParentExecutionId();
    int getIndexWithinParent();
    int getIterationIndex();
}
