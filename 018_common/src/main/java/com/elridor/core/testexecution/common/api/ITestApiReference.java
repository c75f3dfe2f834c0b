/*
 * Reference that names a Test API by its container's id and its own id.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IReference;

public interface ITestApiReference extends IReference {
    IIdentifier getTestExecutionContainerId();
    IIdentifier getTestApiId();
}
