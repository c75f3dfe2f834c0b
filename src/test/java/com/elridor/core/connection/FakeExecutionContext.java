/*
 * Stands in for ITestExecutionContext with a dynamic proxy whose handler reads and writes this
 * object's public fields. A test hands context to a connection handler and then inspects values,
 * resources and log directly. The constructor first routes the anonymous logger into the log list,
 * then builds the proxy. The static helpers build handler inputs, and resource, assertNoSevere and
 * messages check the recorded state afterwards.
 */
package com.elridor.core.connection;

import static org.junit.Assert.fail;

import com.elridor.core.model.base.api.IConnectionDetails;
import com.elridor.core.model.base.api.IConnectionState;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.java.ConnectionDetailsImpl;
import com.elridor.core.model.base.java.ConnectionStateImpl;
import com.elridor.core.model.base.java.ValueFactory;
import com.elridor.core.testapi.ITestExecutionContext;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The container side that a connection handler talks to: stored values, managed resources,
 * connection states and the test log, kept in memory so a test can look at them.
 */
public class FakeExecutionContext {

	public final Map<String, Object> values = new HashMap<String, Object>();
	public final List<Object> resources = new ArrayList<Object>();
	public final List<LogRecord> log = new ArrayList<LogRecord>();
	public final Logger logger = Logger.getAnonymousLogger();
	/**
	 * Not final so that a test can point project-relative files at a temporary folder; the proxy
	 * reads it again on every getProjectPath call.
	 */
	public String projectPath = System.getProperty("java.io.tmpdir");
	public final ITestExecutionContext context;

	public FakeExecutionContext() {
		// Records then reach only the list handler below, not the root logger's console handler.
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		context = (ITestExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITestExecutionContext.class }, (proxy, method, args) -> {
					// Dispatch is by method name alone, so all overloads of a name share one case.
					switch (method.getName()) {
					case "getTestLogger":
						return logger;
					case "setValue":
						values.put((String) args[0], args[1]);
						return null;
					case "getValue":
						return values.get(args[0]);
					case "registerManagedResource":
						resources.add(args[0]);
						// The id comes from the list size after adding, so the first registration
						// gets resource1, the second resource2.
						return "resource" + resources.size();
					case "getProjectPath":
						return projectPath;
					case "fetchUrlContents":
						// The whole body is read into a byte array, and try-with-resources closes
						// the stream even when reading fails.
						try (InputStream in = new URL((String) args[0]).openStream()) {
							return in.readAllBytes();
						}
					case "createConnectionState":
						ConnectionStateImpl state = new ConnectionStateImpl(0);
						state.setConnectionDetails((IConnectionDetails) args[0]);
						state.setTitle((String) args[1]);
						// Two overloads are told apart by argument count: with seven arguments,
						// status and message sit at indexes 3 and 4, otherwise at 2 and 3.
						int statusIndex = args.length == 7 ? 3 : 2;
						state.setStatus((IConnectionState.ConnectionStatus) args[statusIndex], (String) args[statusIndex + 1]);
						return state;
					// Object methods also arrive through the proxy; identity-based answers let the
					// proxy work as a map key and compare equal only to itself.
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "FakeExecutionContext";
					// Any other interface method returns a neutral default: false for boolean, 0
					// or 0L for int and long, and null for everything else.
					default:
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						}
						if (type == int.class || type == long.class) {
							// The (Object) casts keep the int case an Integer; without them the
							// conditional would widen 0 to long and return a Long for an int
							// method.
							return type == int.class ? (Object) 0 : (Object) 0L;
						}
						return null;
					}
				});
	}

	/** Connection details as the container hands them to a handler. */
	public static IConnectionDetails details(String name, String url, String password) {
		ConnectionDetailsImpl details = new ConnectionDetailsImpl();
		details.setName(name);
		details.setUrlString(url);
		Map<String, String> secure = new HashMap<String, String>();
		// A null password leaves the secure properties as an empty map rather than null.
		if (password != null) {
			secure.put("password", password);
		}
		details.setSecureProperties(secure);
		return details;
	}

	/** API arguments from name/value pairs; string values become primitive values. */
	public static Map<String, IValue> args(Object... pairs) {
		Map<String, IValue> result = new HashMap<String, IValue>();
		// Reads the pairs two at a time, so args("data", rows) gives one entry; IValue arguments
		// are kept as they are.
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			result.put((String) pairs[i], value instanceof IValue ? (IValue) value : ValueFactory.makeValue(value));
		}
		return result;
	}

	/** The last managed resource of the given type that a handler registered. */
	public <T> T resource(Class<T> type) {
		// Searches from the end so the most recent matching registration wins. When nothing
		// matches, fail throws, so the null return is never reached.
		for (int i = resources.size() - 1; i >= 0; i--) {
			if (type.isInstance(resources.get(i))) {
				return type.cast(resources.get(i));
			}
		}
		fail("No " + type.getSimpleName() + " registered; log: " + messages());
		return null;
	}

	public void assertNoSevere() {
		for (LogRecord record : log) {
			// Only the first SEVERE record is reported, because fail throws.
			if (record.getLevel() == Level.SEVERE) {
				fail("Severe log entry: " + record.getMessage());
			}
		}
	}

	public String messages() {
		StringBuilder builder = new StringBuilder();
		for (LogRecord record : log) {
			builder.append(record.getLevel()).append(": ").append(record.getMessage()).append('\n');
		}
		return builder.toString();
	}
}
