/*
 * A UI handler that accepts or declines an operation for a UI type and lists additional parameters
 * for a field binding. perform runs the operation with the test context, connection, field and
 * control type names, and value and parameter maps, then returns an Object.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;

import java.util.List;
import java.util.Map;

public interface IUiHandler
{
    String getName();

    boolean accept(String operation, String uiType);

    List<IParameter> getAdditionalParameters(String fieldBinding, String uiType);

    Object perform(ITestExecutionContext runtimeApi,
            IRuntimeConnection runtimeConnection,
            IConnectionDetails connection,
            String bindingFieldName,
            String bindingControlTypeName,
            String operation,
            Map<String, IValue> value,
            Map<String, Object> parameterValues
    );
}
