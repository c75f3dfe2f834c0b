/*
 * A base class for the REST authentication handlers, which takes its certificate handling from
 * AbstractWebServiceCertificateHandler. By default, accept returns false and perform returns null
 * unless a subclass overrides them. It also turns connection details into the parsed REST
 * connection URL.
 */
package com.elridor.core.connection.rest;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionUrlImplementation;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IRuntimeConnection;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.testapi.IConnectionHandler;
import com.elridor.core.testapi.ITestExecutionContext;

import java.util.List;
import java.util.Map;

public abstract class RestServiceConnectionHandler extends AbstractWebServiceCertificateHandler
		implements IConnectionHandler {

	public static final String NAME = "restservice";

	@Override
	public boolean accept(String operation, IConnectionDetails connectionDetails) {
		return false;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public List<IParameter> getAdditionalParameters(String operation, IConnectionDetails connectionDetails) {
		// Returns null, not an empty list, for every operation.
		return null;
	}

	@Override
	public Object perform(ITestExecutionContext testExecutionContext, String operation,
			IRuntimeConnection runtimeConnection, IConnectionDetails connectionDetails, Map<String, IValue> apiArguments,
			Map<String, Object> additionalArguments) {
		return null;
	}

	@Override
	public IConnectionUrlImplementation getConnectionUrlImplementation(IConnectionDetails connectionDetails) {
		// Parses the URL string together with the secure properties, the same way each subclass
		// does at the start of perform.
		return new RestServiceUrl(connectionDetails.getUrlString(), connectionDetails.getSecureProperties());
	}
}
