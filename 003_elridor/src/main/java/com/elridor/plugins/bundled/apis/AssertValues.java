/*
 * Checks two values with one of sixteen comparison operators and fails the running test when the
 * check does not hold. The framework fills the annotated public fields and then calls execute.
 * execute turns the rule flags into a ComparisonType.Options object, normalizes line separators in
 * both values and hands them to the ComparisonType that the chosen Comparison constant maps to. On
 * success it logs one info line. On failure it builds a message from the optional failure text and
 * the two values and throws TestFailure.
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

@TestApi(title = "Assert",
        summary = "Compares the supplied values, failing the test if unsuccessful.",
        remarks = "See {@link comparisonType} for the supported comparison types (EqualTo, LessThan, etc.).",
        defaultApiGroups = "Control",
        apiCallTitleExpression = "Assert: {expectedValue} {comparisonType} {actualValue}",
		aliases = "com.otgsolutions.testbench.apis.bundled.AssertValues"
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "list", title = "Comparisons"),
        @TestApiParameterGroup(groupName = "rules", title = "Comparison Rules")
})
public class AssertValues {   

    // Left-hand operand: it is passed first to Compare and printed before the operator in both the
    // success and the failure text.
    @TestApiParameter(seq = 1, parameterGroup = "list", title = "Result", summary = "The execution result of the test step.", mandatory = false)
    @TextType(maxLines = -1)
    public Object expectedValue;

    // Operators offered to the user. Each one maps onto a ComparisonType plus a negative flag, so
    // opposite pairs share one type: NotContains is Contains with negative true, and IsEmpty is
    // IsPresent with negative true. The description is the text placed between the two values in
    // log and failure messages.
    public enum Comparison {
        EqualTo(ComparisonType.EqualTo, false, "="),
        NotEqualTo(ComparisonType.EqualTo, true, "not ="),
        GreaterThan(ComparisonType.GreaterThan, false, ">"),
        GreaterThanOrEqualTo(ComparisonType.GreaterThanOrEqualTo, false, ">="),
        LessThan(ComparisonType.LessThan, false, "<"),
        LessThanOrEqualTo(ComparisonType.LessThanOrEqualTo, false, "<="),
        IsPresent(ComparisonType.IsPresent, false, "is populated"),
        IsEmpty(ComparisonType.IsPresent, true, "is empty"),
        Matches(ComparisonType.Matches, false, "matches"),
        NotMatches(ComparisonType.Matches, true, "doesn't match"),
        Contains(ComparisonType.Contains, false, "contains"),
        NotContains(ComparisonType.Contains, true, "doesn't contain"),
        StartsWith(ComparisonType.StartsWith, false, "starts with"),
        NotStartsWith(ComparisonType.StartsWith, true, "doesn't start with"),
        EndsWith(ComparisonType.EndsWith, false, "ends with"),
        NotEndsWith(ComparisonType.EndsWith, true, "doesn't end with");

        ComparisonType comparisonType;
        boolean negative;
        String description;

        private Comparison(ComparisonType comparisonType, boolean negative, String description) {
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

        public String getDescription() {
            return description;
        }
    }

    // Defaults to EqualTo both in the field initializer and in the parameter metadata, so an unset
    // operator behaves as equality.
    @TestApiParameter(seq = 2, parameterGroup = "list", title = "Operator", summary = "The type of comparison to be carried out.", defaultValue = "EqualTo")
    public Comparison comparisonType = Comparison.EqualTo;

    // Right-hand operand, passed second to Compare and printed after the operator.
    @TestApiParameter(seq = 3, parameterGroup = "list", title = "Target", summary = "The pre-determined target value that the result is checked against using the operator", mandatory = false)
    public Object actualValue;

    // Stored inverted into the options, so the default true yields caseInsensitive false.
    @TestApiParameter(seq = 4, parameterGroup = "rules", title = "Case Sensitive", summary = "Whether the comparison should be case-sensitive or not.", remarks = "If false then 'abc = ABC' will assert successfully.", defaultValue = "true")
    public boolean caseSensitive = true;

    @TestApiParameter(seq = 5, parameterGroup = "rules", title = "Compare as numbers", summary = "Whether the values should be compared as numbers.", remarks = "If selected, Provar will convert text values to numbers before comparing them.\n\nIf either value isn't numeric then they will be compared as text.", defaultValue = "false")
    public boolean numeric = false;

    @TestApiParameter(seq = 6, parameterGroup = "rules", title = "Keep trailing zeroes", summary = "Whether the comparison keeps trailing zeroes when comparing numbers.\n\nOnly meaningful if 'Compare as numbers' isn't selected.", remarks = "By default trailing zeroes are trimmed so that '1' = '1.0'.", defaultValue = "false")
    public boolean retainDecimals = false;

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

    @TestLogger
    public Logger testLogger;

    @TestApiExecutor
    public void execute() {
        // A fresh Options object is built from the rule fields on every call.
        ComparisonType.Options options = new ComparisonType.Options();
        options.caseInsensitive = !caseSensitive;
        options.numeric = numeric;
        options.retainDecimals = retainDecimals;
        options.nullGreater = nullGreater;
        // regex is set to true regardless of any field, and the multiline and dot-all flags are
        // copied alongside it.
        options.regex = true;
        options.multiline = matchMultiLine;
        options.dotAll = matchDotAll;
        // Both values are normalized and written back into their fields, so the logged values and
        // any later reader of these fields see the normalized form.
        expectedValue = StringSupport.normalizeLineSeparatorsToWeb(expectedValue);
        actualValue = StringSupport.normalizeLineSeparatorsToWeb(actualValue);
        // The chosen constant's negative flag goes to Compare together with its base type, which
        // is how one ComparisonType serves both the plain and the Not operator.
        if (comparisonType.getComparisonType().Compare(expectedValue, actualValue, comparisonType.isNegative(), options)) {
        	// Example of the success line: with result 5, EqualTo and target 5, the text after the
        	// prefix is 'Assertion successful. (result) 5 = 5 (target)'.
        	testLogger.info("{ASSERTION_OK}" + "Assertion successful. (result) " + expectedValue + ' ' + comparisonType.getDescription() + ' ' + actualValue + " (target)");
        } else {
            // An empty or null failureMessage falls back to the default text.
            String failureMsg = StringUtils.isEmpty(failureMessage) ? "Assertion failed." : failureMessage;
            // The trim only affects the check. 'Totals differ ' gets a period appended to the
            // untrimmed text, giving 'Totals differ .', while 'Totals differ.' is left alone.
            if (!failureMsg.trim().endsWith(".")) {
                failureMsg += '.';
            }
            // Example: failure text 'Totals differ', result 5, LessThan and target 3 give
            // '{ASSERTION_FAILED}Totals differ.  (result) 5 < 3 (target)', with two spaces after
            // the message.
            final String message = new StringBuilder().append("{ASSERTION_FAILED}").append(failureMsg).append("  (result) ").append(expectedValue).append(' ').append(comparisonType.getDescription()).append(' ').append(actualValue).append(" (target)").toString();
            // The failure is signalled only by this exception; no status is written anywhere.
            throw new TestFailure(message);
        }
    }
}
