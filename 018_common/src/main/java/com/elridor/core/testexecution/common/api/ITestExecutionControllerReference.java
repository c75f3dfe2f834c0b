/*
 * Marker for a test execution controller that adds nothing beyond an id.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IHasId;

public interface ITestExecutionControllerReference extends IHasId {
}
