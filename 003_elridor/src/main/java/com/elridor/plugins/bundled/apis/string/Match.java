/*
 * Runs a regular expression over the input text and collects one string per match into a list,
 * which is stored in the test execution context. The framework fills the annotated public fields
 * before it calls execute, which works in three steps: it compiles the pattern, then scans the
 * input, then stores the list. An invalid pattern is logged and ends the call before anything is
 * scanned or stored. An empty input still produces an empty list, and that list is stored whenever
 * a result name is set.
 */
package com.elridor.plugins.bundled.apis.string;

import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.RegexType;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;
import com.elridor.core.testapi.annotations.TextType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

@TestApi(
        title = "Match",
        summary = "Applies a reqular expression to a text value and stores the matches.",
        remarks = "",
        defaultApiGroups = "Utility",
        apiCallTitleExpression = "Match: {input}=>{regex}=>{resultName}",
        aliases = "com.otgsolutions.testbench.apis.bundled.string.Match"
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "input", title = "Input String"),
        @TestApiParameterGroup(groupName = "regex", title = "Expression"),
        @TestApiParameterGroup(groupName = "result", title = "Result")})
public class Match {
    
    @TestApiParameter(seq = 1,
            parameterGroup = "input",
            title = "Input String",
            summary = "The value that the regular expression will be run against.",
            mandatory = true)
    @TextType(maxLines = -1)
    public String input;

    @TestApiParameter(seq = 2,
            parameterGroup = "regex",
            title = "Regular Expression",
            summary = "The regular expression that will be applied to the input.",
            mandatory = true)
    @RegexType
    public String regex;

    // This is a primitive boolean, so it is false unless set, and matching is case-sensitive by
    // default.
    @TestApiParameter(seq = 3,
            parameterGroup = "regex",
            title = "Case Insensitive",
            summary = "Whether the matching should ignore case differences.")
    public boolean caseInsensitive;

    // ----------------------------------------------------------
    @TestApiParameter(seq = 4,
            parameterGroup = "result",
            title = "Result Name",
            summary = "The name that the resulting matches will be stored under.")
    @TestApiResultName
    public String resultName;

    @TestApiParameter(seq = 5,
            parameterGroup = "result",
            title = "Result Scope",
            summary = "The life-time of the stored results.",
            defaultValue = "Test")
    public ValueScope resultScope = ValueScope.Test;

    // ------------------------------------------
    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestLogger
    public Logger testLogger;


    // ----------------------------------------------------------
    @TestApiExecutor
    public void execute() {
        Pattern pattern;
        try {
            testLogger.info("Compiling pattern.  RegEx: " + regex + ", caseInsensitive: " + caseInsensitive);
            // Flags form a bitmask; with only CASE_INSENSITIVE set, Java ignores case for US-ASCII
            // letters only.
            int flags = 0;
            if (caseInsensitive)
                flags |= Pattern.CASE_INSENSITIVE;
            pattern = Pattern.compile(regex, flags);
        } catch (PatternSyntaxException psEx) {
            testLogger.severe("There is a problem with your regular expression.  Message: " + psEx.getMessage());
            // Returning here skips the scan and the storing step, so nothing is written under
            // resultName for a bad pattern.
            return;
        }

        List<String> matches = new ArrayList<>();
        int matchNum = 0;
        // StringUtils.isEmpty is true for both null and "", so a null input takes the warning
        // branch instead of failing in the matcher.
        if (!StringUtils.isEmpty(input)) {
            Matcher matcher = pattern.matcher(input);
            // Each find resumes after the previous match, and an empty match moves on by one
            // character, so the loop always ends.
            while (matcher.find()) {
                matchNum++;
                String matched;
                // Example: with "\d+" on "a1 b22" there are no groups, so whole matches "1" and
                // "22" are kept. With "id=(\d+)" on "id=7 id=42", only group 1 is kept, giving "7"
                // and "42". Any groups after the first are ignored.
                if (matcher.groupCount() == 0)
                    matched = matcher.group();
                else
                    matched = matcher.group(1);
                // start and end are the offsets of the whole match, even when only group 1 was
                // kept.
                testLogger.info("Found match.  Number: " + matchNum + ", Range: " + matcher.start() + '-' + matcher.end() + ", Value: " + matched);
                matches.add(matched);
            }
        } else
            testLogger.warning("No matches will be found because the Input String is empty.");

        testLogger.info("End of matching.  Match count: " + matchNum);

        // Without a result name the matches are only logged and the list is dropped.
        if (!StringUtils.isEmpty(resultName)) {
            testExecutionContext.setValue(resultName, matches, resultScope);
            testLogger.info("Stored matches.  Result name: " + resultName);
        }

    }
}
