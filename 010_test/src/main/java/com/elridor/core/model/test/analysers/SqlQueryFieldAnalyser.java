/*
 * Finds the SQL text passed in the API call argument named by the analyser parameters, and turns
 * the column list of a SELECT into test API parameters. The SQL may be a literal, a variable, or a
 * compound of literals and variables joined in order. A variable is resolved by searching the
 * containing test case's parameters, then Set Values calls, then child items depth first. The two
 * fields are shared instance state between getResultFields and the recursive lookup, which
 * restarts from the test case stored by getResultFields.
 */
package com.elridor.core.model.test.analysers;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IArgument;
import com.elridor.core.model.base.api.ICompoundValue;
import com.elridor.core.model.base.api.INamedValue;
import com.elridor.core.model.base.api.INamedValueListValue;
import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IPrimitiveValue;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueListValue;
import com.elridor.core.model.base.api.IVariableValue;
import com.elridor.core.model.base.api.IVariableValuePath;
import com.elridor.core.model.test.api.IApiCall;
import com.elridor.core.model.test.api.ITestApiResultFieldAnalyser;
import com.elridor.core.model.test.api.ITestCase;
import com.elridor.core.model.test.api.ITestItem;
import com.elridor.core.model.test.java.TestItemSupport;
import com.elridor.core.support.java.CollectionSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SqlQueryFieldAnalyser implements ITestApiResultFieldAnalyser {

	private static final String VALUE = "value";
	private static final String VALUE_PATH = "valuePath";
	private static final String VALUES = "values";

	/**
	 * Set by getResultFields before any variable lookup; otherwise it keeps the test case from an
	 * earlier call.
	 */
	private ITestCase containingTestCase = null;

	/**
	 * Variable names being followed through Set Values entries, so that a variable assigned from
	 * itself, directly or through others, is not followed again.
	 */
	private final Set<String> followedVars = new HashSet<String>();

	@Override
	public List<IParameter> getResultFields(ClassLoader classLoader, ITestApi forApi, IApiCall forApiCall,
			String analyserParameters) {
		List<IParameter> result = new ArrayList<IParameter>();
		String paramName = analyserParameters;
		// The analyser parameters hold the argument name; if there is no such argument the result
		// is empty.
		IArgument argument = forApiCall.getArgument(paramName);
		if (argument == null) {
			return result;
		}

		IValue sqlValue = argument.getValue();
		String sql = null;
		if (sqlValue instanceof IVariableValue) {
			IVariableValue sqlVar = (IVariableValue) sqlValue;

			if (CollectionSupport.isNullOrEmpty(sqlVar.getPaths()) == false) {
				containingTestCase = TestItemSupport.getContainingTestCase(forApiCall);
				// Only the first path's element name is used as the variable name.
				IPrimitiveValue sqlPv = getMatchingValueFromTestCase(containingTestCase,
						(sqlVar.getPaths().get(0)).getElementName());
				if (sqlPv != null && sqlPv.getValue() instanceof String) {
					sql = (String) sqlPv.getValue();
				}
			} else {
				return result;
			}
		} else if (sqlValue instanceof IPrimitiveValue) {
			IPrimitiveValue sqlPv = (IPrimitiveValue) sqlValue;
			if (sqlPv != null && sqlPv.getValue() instanceof String) {
				sql = (String) sqlPv.getValue();
			}
		} else if (sqlValue instanceof ICompoundValue) {
			ICompoundValue sqlCompound = (ICompoundValue) sqlValue;
			// Parts are appended in order, and any part that does not resolve to a String is
			// dropped. For example, "SELECT a, b" plus a variable resolving to " FROM t" gives
			// "SELECT a, b FROM t".
			if (CollectionSupport.isNullOrEmpty(sqlCompound.getParts()) == false) {
				StringBuffer sb = new StringBuffer();

				containingTestCase = TestItemSupport.getContainingTestCase(forApiCall);

				for (IValue compoundPart : sqlCompound.getParts()) {
					IPrimitiveValue sqlPv = null;
					if (compoundPart instanceof IPrimitiveValue) {
						sqlPv = (IPrimitiveValue) compoundPart;
					} else if (compoundPart instanceof IVariableValue) {
						IVariableValue varPart = (IVariableValue) compoundPart;
						if (CollectionSupport.isNullOrEmpty(varPart.getPaths()) == false) {
							sqlPv = getMatchingValueFromTestCase(containingTestCase,
									(varPart.getPaths().get(0)).getElementName());
						}
					}
					if (sqlPv != null && sqlPv.getValue() instanceof String) {
						sb.append(sqlPv.getValue());
					}
				}

				sql = sb.toString();
			} else {
				return result;
			}
		} else {
			return result;
		}

		if (sql == null || sql.isEmpty()) {
			return result;
		}

		sql = sql.trim();
		// Line breaks and tabs become spaces so that "SELECT " and " FROM " still match when the
		// query spans lines, e.g. "SELECT a\nFROM t" becomes "SELECT a FROM t".
		sql = sql.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');

		// The upper-case copy is only searched; the positions found in it cut the original text,
		// so column names keep their case.
		String sqlUpper = sql.toUpperCase();

		if (!sqlUpper.startsWith("SELECT ")) {
			return result;
		}

		// get the position of " FROM "
		int fromPos = sqlUpper.indexOf(" FROM ");

		// if there is no "FROM" don't process further
		if (fromPos < 0) {
			return result;
		}

		// Text between "SELECT " (7 characters) and the first " FROM " is split on commas. For
		// "SELECT id, name FROM users" the " FROM " index is 15, substring(7, 15) is "id, name",
		// giving parameters "id" and "name".
		String[] tokens = sql.substring(7, fromPos).split(",");
		for (String token : tokens) {
			ITestApiParameter resultParam = forApiCall.getTestProject()
					.makeTestApiParameter(token.trim());

			result.add(resultParam);
		}

		return result;
	}

	/**
	 * Search order: a test case's parameters by name, then a Set Values call's entries, then each
	 * child depth first, returning the first non-null value found.
	 */
	private IPrimitiveValue getMatchingValueFromTestCase(ITestItem testItemToSearchIn, String varName) {
		IPrimitiveValue sqlPv = null;

		if (testItemToSearchIn instanceof ITestCase) {
			ITestCase testCase = (ITestCase) testItemToSearchIn;
			if (testCase.getParameters() != null) {
				for (IParameter param : testCase.getParameters()) {
					// The first parameter with this name ends the search, returning null if its
					// argument value is not primitive.
					if (varName.equals(param.getName())) {
						IValue argValue = testCase.getArgument(param).getValue();
						if (argValue instanceof IPrimitiveValue) {
							sqlPv = (IPrimitiveValue) argValue;
							return sqlPv;
						} else {
							return null;
						}
					}
				}
			}
		}

		if (testItemToSearchIn instanceof IApiCall) {
			IApiCall apiCall = (IApiCall) testItemToSearchIn;

			String apiId = apiCall.getApiRegistryId().asString();
			if (apiId.equals("com.elridor.plugins.bundled.apis.control.SetValues")) {
				IValue pathValue = getMatchingPathValue(apiCall, varName);

				if (pathValue instanceof IPrimitiveValue) {
					sqlPv = (IPrimitiveValue) pathValue;
					return sqlPv;
				} else if (pathValue instanceof IVariableValue) {
					IVariableValue sqlVar = (IVariableValue) pathValue;
					// get first value out
					for (IVariableValuePath varPath : sqlVar.getPaths()) {
						String containingVar = varPath.getElementName();
						if (!followedVars.add(containingVar)) {
							return null;
						}
						try {
							return getMatchingValueFromTestCase(containingTestCase, containingVar);
						} finally {
							followedVars.remove(containingVar);
						}
					}
				}
			}
		}

		// Children are searched in order, and the first one that resolves the variable wins.
		if (testItemToSearchIn.hasChildTestItems()) {
			for (ITestItem testItem : testItemToSearchIn.getChildTestItems()) {
				sqlPv = getMatchingValueFromTestCase(testItem, varName);
				if (sqlPv != null) {
					return sqlPv;
				}
			}
		}

		return sqlPv;
	}

	/**
	 * Looks for the a match for the path in the apiCall, and returns the value
	 * associated to it.
	 *
	 * @param apiCall The Set Values API call to search in
	 * @param path The value path to match
	 * @return The matching value, or null if none matches
	 */
	private IValue getMatchingPathValue(IApiCall apiCall, String path) {

		// get the "values" parameter
		IArgument valuesArgument = apiCall.getArgument(VALUES);
		if (valuesArgument == null || valuesArgument.getValue() == null) {
			return null;
		}
		// The casts expect "values" to be a value list of named value lists; any other shape
		// throws ClassCastException.
		IValueListValue listValue = ((IValueListValue) valuesArgument.getValue());

		for (IValue value : listValue.getValues()) {
			INamedValueListValue nvlValue = ((INamedValueListValue) value);

			INamedValue valuePath = nvlValue.getNamedValue(VALUE_PATH);
			if (valuePath != null && valuePath.getValue() instanceof IPrimitiveValue) {
				IPrimitiveValue valuePathValue = (IPrimitiveValue) valuePath.getValue();
				// Only a valuePath whose primitive value equals the variable name matches, and the
				// value of the first matching entry is returned.
				if (valuePathValue.getValue() != null && valuePathValue.getValue().equals(path)) {
					IValue pathValue = nvlValue.getNamedValue(VALUE).getValue();
					return pathValue;
				}
			}
		}

		return null;
	}

}
