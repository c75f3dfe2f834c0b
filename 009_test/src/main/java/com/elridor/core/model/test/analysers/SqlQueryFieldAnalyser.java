/*
 * Extracts the column list of an SQL SELECT held in one argument of an API call and turns each
 * column into a test API parameter. getResultFields finds the argument named by the analyser
 * parameters and gets its text from a string literal, a variable, or a compound of literals and
 * variables. Variables are resolved by a depth-first search of the containing test case in
 * getMatchingValueFromTestCase. That search reads test case parameters, and reads SetValues calls
 * through getMatchingPathValue. The search depends on getResultFields having set
 * containingTestCase first, and it tracks the current variable chain in followedVars.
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

/**
 * A test api result field analyser that looks at the SQL query for an API call
 * and returns the names of all the columns
 *
 */
public class SqlQueryFieldAnalyser implements ITestApiResultFieldAnalyser {

    /**
     * Keys of a SetValues call: the list argument, then each entry's variable name and its
     * assigned value.
     */
    private static final String VALUES = "values";
    private static final String VALUE_PATH = "valuePath";
    private static final String VALUE = "value";

    /**
     * Root of the variable search. getResultFields sets it before any lookup, and the search
     * reuses it when a SetValues entry points at another variable, so that variable is looked up
     * again from the top of the test case.
     */
    private ITestCase containingTestCase = null;

    /**
     * Variable names currently being followed through SetValues entries, so that a variable
     * assigned from itself, directly or through others, is not followed again.
     */
    private final Set<String> followedVars = new HashSet<>();

    /**
     * Returns an empty list if the argument is absent, if no non-empty SQL text can be found, or
     * if the text is not a SELECT with a FROM. Otherwise it returns one parameter for each
     * comma-separated column.
     */
    @Override
    public List<IParameter> getResultFields(ClassLoader classLoader, ITestApi forApi, IApiCall forApiCall,
            String analyserParameters) {
        List<IParameter> result = new ArrayList<>();

        String paramName = analyserParameters;

        IArgument argument = forApiCall.getArgument(paramName);
        if (argument == null) {
            return result;
        }

        String sql = null;

        IValue sqlValue = argument.getValue();
        if (sqlValue instanceof IVariableValue) {
            // value can be a variable holding the query

            IVariableValue sqlVar = (IVariableValue) (sqlValue);
            // A variable without paths names nothing to look up; only the first path's element
            // name is used as the variable name.
            if (CollectionSupport.isNullOrEmpty(sqlVar.getPaths())) {
                return result;
            }
            containingTestCase = TestItemSupport.getContainingTestCase(forApiCall);
            IPrimitiveValue sqlPv = getMatchingValueFromTestCase(containingTestCase, sqlVar.getPaths().get(0).getElementName());

            // Only a String value counts; any other primitive leaves sql null, so the result stays
            // empty.
            if ((sqlPv != null) && (sqlPv.getValue() instanceof String)) {
                sql = (String) (sqlPv.getValue());
            }
        } else if (sqlValue instanceof IPrimitiveValue) {
            // value can be a string literal
            IPrimitiveValue sqlPv = (IPrimitiveValue) (sqlValue);
            if ((sqlPv != null) && (sqlPv.getValue() instanceof String)) {
                sql = (String) (sqlPv.getValue());
            }
        } else if (sqlValue instanceof ICompoundValue) {
            // value can be a compound expression
            ICompoundValue sqlCompound = (ICompoundValue) (sqlValue);
            if (CollectionSupport.isNullOrEmpty(sqlCompound.getParts())) {
                return result;
            }
            StringBuffer sb = new StringBuffer();
            containingTestCase = TestItemSupport.getContainingTestCase(forApiCall);
            // Parts are joined in order, and parts that give no string are skipped. For example, a
            // literal "SELECT ", a variable cols holding "a, b" and a literal " FROM t" give
            // "SELECT a, b FROM t".
            for (IValue compoundPart : sqlCompound.getParts()) {
                IPrimitiveValue sqlPv = null;
                if (compoundPart instanceof IPrimitiveValue) {
                    sqlPv = (IPrimitiveValue) compoundPart;
                } else if ((compoundPart instanceof IVariableValue)
                        && !CollectionSupport.isNullOrEmpty(((IVariableValue) compoundPart).getPaths())) {
                    IVariableValue varPart = (IVariableValue) compoundPart;
                    sqlPv = getMatchingValueFromTestCase(containingTestCase, varPart.getPaths().get(0).getElementName());
                }
                if ((sqlPv != null) && (sqlPv.getValue() instanceof String)) {
                    sb.append((String) (sqlPv.getValue()));
                }
            }

            sql = sb.toString();
        } else {
            // Any other kind of value yields no fields.
            return result;
        }

        if ((sql == null) || (sql.isEmpty())) {
            return result;
        }
        // Trimming first lets text with leading spaces still pass the startsWith check below.
        sql = sql.trim();

        // Remove any breaks
        sql = sql.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        // The upper-case copy is used only for the keyword checks, so column names keep their
        // case. Line breaks and tabs became spaces just above, so "SELECT\n" and "\nFROM" still
        // match the space-bounded keywords.
        String sqlUpper = sql.toUpperCase();
        if (!sqlUpper.startsWith("SELECT ")) {
            return result;
        }

        // The first " FROM " with spaces on both sides ends the column list.
        int fromPos = sqlUpper.indexOf(" FROM ");
        if (fromPos < 0) {
            return result;
        }

        // Index 7 skips "SELECT ". For example, "select a.id, name from t" gives "a.id, name",
        // which splits into "a.id" and " name" and becomes the parameters a_id and name.
        String[] tokens = sql.substring(7, fromPos).split(",");
        for (String token : tokens) {
            // ensure dots are replaced by underscores
            token = token.replace('.', '_');
            ITestApiParameter resultParam = forApiCall.getTestProject().makeTestApiParameter(token.trim());
            result.add(resultParam);
        }

        return result;
    }

    /**
     * Depth-first search for the primitive value assigned to varName; null means not found. A test
     * case parameter with that name decides the result at once. A SetValues entry for the name
     * returns a primitive value or follows a variable reference. Otherwise child items are
     * searched in order, and the first non-null result wins.
     */
    private IPrimitiveValue getMatchingValueFromTestCase(ITestItem testItemToSearchIn, String varName) {

        IPrimitiveValue sqlPv = null;

        if (testItemToSearchIn instanceof ITestCase) {
            ITestCase testCase = (ITestCase) (testItemToSearchIn);
            if (testCase.getParameters() != null) {
                for (IParameter param : testCase.getParameters()) {
                    if (varName.equals(param.getName())) {

                        IValue argValue = testCase.getArgument(param).getValue();

                        if (argValue instanceof IPrimitiveValue) {
                            return (IPrimitiveValue) (argValue);
                        } else {
                            // A matching parameter whose argument is not primitive ends the search
                            // with null; the children are not searched.
                            return null;
                        }
                    }
                }
            }
        }

        if (testItemToSearchIn instanceof IApiCall) {
            IApiCall apiCall = (IApiCall) (testItemToSearchIn);
            // Only SetValues calls are read for assignments; other calls are searched only through
            // their children.
            if (apiCall.getApiRegistryId().asString().equals("com.elridor.plugins.bundled.apis.control.SetValues")) {

                IValue pathValue = getMatchingPathValue(apiCall, varName);
                if (pathValue instanceof IPrimitiveValue) {
                    return (IPrimitiveValue) pathValue;
                } else if (pathValue instanceof IVariableValue) {

                    IVariableValue sqlVar = (IVariableValue) (pathValue);
                    // The loop returns on its first pass, so only the first path of the referenced
                    // variable is followed.
                    for (IVariableValuePath varPath : sqlVar.getPaths()) {
                        String containingVar = varPath.getElementName();
                        // Stops at cycles. With a = b and b = a, looking up a adds b, the lookup
                        // of b adds a, and the next lookup of a then fails to add b again, so it
                        // returns null.
                        if (!followedVars.add(containingVar)) {
                            return null;
                        }
                        try {
                            return getMatchingValueFromTestCase(containingTestCase, containingVar);
                        } finally {
                            // Removing the name on the way out means only the names on the current
                            // chain block a lookup, so the same variable can still be followed in
                            // another branch.
                            followedVars.remove(containingVar);
                        }
                    }
                }
            }
        }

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
     * Expects the SetValues shape: a values argument holding a value list of named-value lists,
     * each with a valuePath and a value. Other shapes end in an exception from a cast or a null
     * lookup. Returns the value of the first entry whose primitive valuePath equals the name, or
     * null if none does.
     */
    private IValue getMatchingPathValue(IApiCall apiCall, String sqlVarName) {
        IValueListValue listValue = (IValueListValue) (apiCall.getArgument(VALUES)).getValue();
        for (IValue value : listValue.getValues()) {
            INamedValueListValue nvlValue = (INamedValueListValue) value;

            INamedValue valuePath = nvlValue.getNamedValue(VALUE_PATH);
            if (valuePath.getValue() instanceof IPrimitiveValue) {
                IPrimitiveValue valuePathValue = (IPrimitiveValue) (valuePath.getValue());
                if (valuePathValue.getValue().equals(sqlVarName)) {
                    IValue pathValue = nvlValue.getNamedValue(VALUE).getValue();
                    return pathValue;
                }
            }
        }

        return null;
    }
}
