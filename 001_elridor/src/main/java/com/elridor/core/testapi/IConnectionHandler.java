/*
 * A connection handler that an implementation accepts or declines by connection type and
 * connection details. It reports any additional parameters for that type and supplies a connection
 * URL implementation for given details. perform runs a named operation within the test execution
 * context on a runtime connection, taking named input values plus a map of output values, and
 * returns an Object.
 */
package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;

import java.util.List;
import java.util.Map;

public interface IConnectionHandler {
    String getName();

    boolean accept(String type, IConnectionDetails connectionDetails);

    List<IParameter> getAdditionalParameters(String type, IConnectionDetails connectionDetails);

    Object perform(
            ITestExecutionContext testExecutionContext,
            String operation,
            IRuntimeConnection runtimeConnection,
            IConnectionDetails connectionDetails,
            Map<String, IValue> inputValues,
            Map<String, Object> outputValues);

    IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails);
}
