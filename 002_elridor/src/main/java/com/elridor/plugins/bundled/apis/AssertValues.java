/*
 * Implements an assertion test step whose annotated public fields hold the inputs: two values, an
 * operator and the rule flags. `execute` copies the rule flags into a `ComparisonType.Options` and
 * normalises the line separators of both values. It then passes the values to the `ComparisonType`
 * behind the chosen `Comparison` constant, together with that constant's negation flag. A true
 * result logs a success line through `testLogger`; a false result throws `TestFailure`, whose
 * message holds the failure text, both values and the operator's description.
 */
package com.elridor.plugins.bundled.apis;

import com.elridor.core.model.base.java.ComparisonType;
import com.elridor.core.support.java.StringSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.TextType;
import com.elridor.core.testapi.exceptions.TestFailure;

import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@TestApi(title = "Assert", summary = "Compares the supplied values, failing the test if unsuccessful.", remarks = "See {@link comparisonType} for the supported comparison types (EqualTo, LessThan, etc.).", defaultApiGroups = { "Control" }, apiCallTitleExpression = "Assert: {expectedValue} {comparisonType} {actualValue}", aliases = { "com.otgsolutions.testbench.apis.bundled.AssertValues" })
@TestApiParameterGroups(parameterGroups = { @TestApiParameterGroup(groupName = "list", title = "Comparisons"), @TestApiParameterGroup(groupName = "rules", title = "Comparison Rules") })
public class AssertValues {
    // Each operator pairs an underlying `ComparisonType` with a negation flag. For example,
    // `NotEqualTo` is `EqualTo` with `negative` true, and `IsEmpty` is `IsPresent` with `negative`
    // true, so each negated operator reuses the comparison of its positive partner.
    public enum Comparison {
        EqualTo(ComparisonType.EqualTo, false, "="), NotEqualTo(ComparisonType.EqualTo, true, "not ="), GreaterThan(ComparisonType.GreaterThan, false, ">"), GreaterThanOrEqualTo(ComparisonType.GreaterThanOrEqualTo, false, ">="), LessThan(
                ComparisonType.LessThan, false, "<"), LessThanOrEqualTo(ComparisonType.LessThanOrEqualTo, false, "<="), IsPresent(ComparisonType.IsPresent, false, "is populated"), IsEmpty(ComparisonType.IsPresent, true,
                        "is empty"), Matches(ComparisonType.Matches, false, "matches"), NotMatches(ComparisonType.Matches, true, "doesn't match"), Contains(ComparisonType.Contains, false, "contains"), NotContains(
                                ComparisonType.Contains, true, "doesn't contain"), StartsWith(ComparisonType.StartsWith, false, "starts with"), NotStartsWith(ComparisonType.StartsWith, true, "doesn't start with"), EndsWith(
                                        ComparisonType.EndsWith, false, "ends with"), NotEndsWith(ComparisonType.EndsWith, true, "doesn't end with");

        ComparisonType comparisonType;
        /**
         * Passed as the third argument of `Compare`, next to the values, so the same comparison
         * type serves both the positive and the negated operator.
         */
        boolean negative;
        String description;

        private Comparison(final ComparisonType comparisonType, final boolean negative, final String description) {
            this.comparisonType = comparisonType;
            this.negative = negative;
            this.description = description;
        }

        public ComparisonType getComparisonType() {
            return comparisonType;
        }

        public boolean isNegative() {
            return negative;
        }

        /**
         * Placed between the two values in both messages, e.g. `GreaterThanOrEqualTo` renders as
         * "(expected) 5 >= 3 (actual)".
         */
        public String getDescription() {
            return description;
        }
    }

    @TestApiParameter(seq = 1, parameterGroup = "list", title = "Expected Value", summary = "The value that is expected.", mandatory = false)
    @TextType(maxLines = -1)
    public Object expectedValue;

    @TestApiParameter(seq = 2, parameterGroup = "list", title = "Actual Value", summary = "The actual value.", mandatory = false)
    public Object actualValue;

    // Selects both the comparison type and the negation flag that `execute` uses; it defaults to
    // `EqualTo`.
    @TestApiParameter(seq = 3, parameterGroup = "list", title = "Operator", summary = "The type of comparison to be carried out.", defaultValue = "EqualTo")
    public Comparison comparisonType = Comparison.EqualTo;

    @TestApiParameter(seq = 4, parameterGroup = "rules", title = "Case Sensitive", summary = "Whether the comparison should be case-sensitive or not.", remarks = "If false then 'abc = ABC' will assert successfully.", defaultValue = "true")
    public boolean caseSensitive = true;

    @TestApiParameter(seq = 5, parameterGroup = "rules", title = "Compare as numbers", summary = "Whether the values should be compared as numbers.", remarks = "If selected, Provar will convert text values to numbers before comparing them.\n\nIf either value isn't numeric then they will be compared as text.", defaultValue = "false")
    public boolean numeric = false;

    // Copied straight into `options.retainDecimals`; this class applies no rule of its own about
    // how it relates to `numeric`.
    @TestApiParameter(seq = 6, parameterGroup = "rules", title = "Keep trailing zeroes", summary = "Whether the comparison keeps trailing zeroes when comparing numbers.\n\nOnly meaningful if 'Compare as numbers' isn't selected.", remarks = "By default trailing zeroes are trimmed so that '1' = '1.0'.", defaultValue = "false")
    public boolean retainDecimals = false;

    // Copied into `options.nullGreater`, which `Compare` receives for ordering comparisons that
    // involve unpopulated values.
    @TestApiParameter(seq = 7, parameterGroup = "rules", title = "Nulls are Greater", summary = "Whether unpopulated (or null) values should be treated as greater than non-null values.", remarks = "If true then 'a < null' will assert successfully.", defaultValue = "false")
    public boolean nullGreater = false;
    
    @TestApiParameter(seq = 8, parameterGroup = "rules", title = "Match Multi-line", summary = "The Multiline flag for Regular Expressions.", remarks = "", defaultValue = "false")
    public boolean matchMultiLine = false;

    @TestApiParameter(seq = 9, parameterGroup = "rules", title = "Match Dot All", summary = "The DotAll flag for Regular Expressions.", remarks = "", defaultValue = "false")
    public boolean matchDotAll = false;

    @TestApiParameter(seq = 10, parameterGroup = "list", title = "Failure Message", summary = "The message that should be logged if the comparison fails.")
    @TextType(maxLines = -1)
    public String failureMessage;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    // Used only on the success path; a failure is reported by throwing, not by logging.
    @TestLogger
    public Logger testLogger;

    private static final String DEFAULT_FAILURE_MESSAGE = "The expected value is not {comparisonType.comparisonDescr} the actual value.  " + "Expected Value: {expectedValue}, Actual Value: {actualValue}.";

    @TestApiExecutor
    public void execute() {
        // A new `Options` is built on every call, so flag changes between runs take effect. Case
        // sensitivity is stored inverted, so the default `caseSensitive = true` gives
        // `caseInsensitive = false`.
        final ComparisonType.Options options = new ComparisonType.Options();
        options.caseInsensitive = !caseSensitive;
        options.numeric = numeric;
        options.retainDecimals = retainDecimals;
        options.nullGreater = nullGreater;
        // Regex handling is always switched on; only the multiline and dot-all flags come from
        // parameters.
        options.regex = true;
        options.multiline = matchMultiLine;
        options.dotAll = matchDotAll;

        // convert line separators of both values to the web (\n only) form
        // so that they are compared consistently.
        expectedValue = StringSupport.normalizeLineSeparatorsToWeb(expectedValue);
        // The normalised values are assigned back to the fields, so both messages below show the
        // normalised text rather than the raw input.
        actualValue = StringSupport.normalizeLineSeparatorsToWeb(actualValue);
        		
        // The expected value is the first argument and the actual value the second; this order
        // matters for the ordering operators such as `LessThan`.
        if (comparisonType.getComparisonType().Compare(expectedValue, actualValue, comparisonType.isNegative(), options)) {
            // The "{ASSERTION_OK}" prefix marks the success line, e.g. "{ASSERTION_OK}Assertion
            // successful.  (expected) abc contains b (actual)".
            testLogger.info(new StringBuilder("{ASSERTION_OK}Assertion successful.  (expected) ").append(expectedValue).append(' ').append(comparisonType.getDescription()).append(' ').append(actualValue)
                    .append(" (actual)").toString());
        } else {
            // failed
            String failureMsg = StringUtils.isEmpty(failureMessage) ? "Assertion failed." : failureMessage;

            // Adds a period when the trimmed text lacks one, so "Totals differ" becomes "Totals
            // differ.". The default "Assertion failed." is left as is. The period is appended to
            // the untrimmed text, so "Totals differ " becomes "Totals differ .".
            if (!failureMsg.trim().endsWith(".")) {
                failureMsg = new StringBuilder(String.valueOf(failureMsg)).append('.').toString();
            }

            // For example, this yields "{ASSERTION_FAILED}Totals differ.  (expected) 5 > 7
            // (actual)", with two spaces after the period.
            final String message = new StringBuilder("{ASSERTION_FAILED}").append(failureMsg).append("  (expected) ").append(expectedValue).append(' ').append(comparisonType.getDescription()).append(' ')
                    .append(actualValue).append(" (actual)").toString();

            // Throwing ends the step as failed.
            throw new TestFailure(message);
        }
    }
}
