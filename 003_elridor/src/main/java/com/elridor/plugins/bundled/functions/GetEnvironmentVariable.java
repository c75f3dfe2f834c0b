/*
 * Reads a named value for a test function from both the JVM system properties and the process
 * environment. The two lookups are combined with StringSupport.firstNotNull, with the system
 * property passed first.
 */
package com.elridor.plugins.bundled.functions;

import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestFunction;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestFunction(summary = "Returns a system environment varaible")
public class GetEnvironmentVariable {
	@TestApiParameter(summary = "system environment variable name", mandatory = true)
	public String variableName;
	@TestLogger
	public Logger testLogger;
	@TestExecutionContext
	public ITestExecutionContext testExecutionContext;

	public Object evaluate() {
		if (StringUtils.isEmpty(variableName)) {
			testLogger.severe("System environment variable name is not provided");
			// A null or empty name is logged and returned as given, without either lookup.
			return variableName;
		}
		// The system property is passed ahead of the environment variable, so a -D setting is
		// offered first.
		return StringSupport.firstNotNull(System.getProperty(variableName), System.getenv(variableName));
	}
}
