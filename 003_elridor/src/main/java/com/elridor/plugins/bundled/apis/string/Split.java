/*
 * Splits the input string on a separator and stores the tokens as a list of strings. String.split
 * treats the separator as a regular expression. Five single-character metacharacters are escaped
 * first so that they split literally. The tokens are logged one by one and collected. An empty
 * input gives an empty list, and the list is stored only when a result name is set.
 */
package com.elridor.plugins.bundled.apis.string;

import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.support.java.CollectionSupport;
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

import org.apache.commons.lang3.StringUtils;

@TestApi(
        title = "Split",
        summary = "Splits a string on a separator and stores the result.",
        remarks = "",
        apiCallTitleExpression = "Split: {input}=>{separator}=>{resultName}",
        defaultApiGroups = "Utility",
        aliases = "com.otgsolutions.testbench.apis.bundled.string.Split"
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "input", title = "Input String"),
        @TestApiParameterGroup(groupName = "result", title = "Result")})
public class Split {
    
    // ----------------------------------------------------------
    @TestApiParameter(seq = 1,
            parameterGroup = "input",
            title = "Input String",
            summary = "The value that the will be split.",
            mandatory = true)
    @TextType(maxLines = -1)
    public String input;

    // Defaults to a comma. The value is used directly as a regular expression, so apart from the
    // five escaped cases, something like "\s+" splits on runs of whitespace.
    @TestApiParameter(seq = 2,
            parameterGroup = "input",
            title = "Separator",
            summary = "The separator string.",
            mandatory = true,
            defaultValue = ",")
    @RegexType
    public String separator = ",";


    // ----------------------------------------------------------
    @TestApiParameter(seq = 4,
            parameterGroup = "result",
            title = "Result Name",
            summary = "The name that the resulting matches will be stored under.",
            defaultValue = "Tokens")
    @TestApiResultName
    public String resultName;

    @TestApiParameter(seq = 5,
            parameterGroup = "result",
            title = "Result Scope",
            summary = "The life-time of the stored matches.",
            defaultValue = "Test")
    public ValueScope resultScope = ValueScope.Test;

    // ----------------------------------------------------------
    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestLogger
    public Logger testLogger;


    // ----------------------------------------------------------
    @TestApiExecutor
    public void execute() {

        // This is logged before escaping, so the log shows the separator as it was entered.
        testLogger.info("Splitting string.  Separator: " + separator + ", Input: " + input);

        // Handle string that require escaping
        List<String> escapeSeqList = CollectionSupport.asList(new String[]{".", "*", "[", "|", "$"}, true, false);
        // Only an exact match on one of the five strings is escaped. For example, "|" becomes
        // "\|", so "a|b" gives "a" and "b"; unescaped, "|" is an empty pattern that splits between
        // every character. The field is reassigned, but "\|" is not in the list, so a second call
        // does not escape it twice.
        if (escapeSeqList.contains(separator))
            separator = '\\' + separator;

        List<String> tokens = new ArrayList<>();
        int tokenNum = 0;
        // isEmpty covers null as well as "", so split is never called on null.
        if (!StringUtils.isEmpty(input)) {
            // String.split drops trailing empty tokens but keeps leading ones. For example,
            // ",a,b,," gives "", "a", "b". Input with no separator gives a single token.
            for (String token : input.split(separator)) {
                tokenNum++;
                testLogger.info("Found token.  Number: " + tokenNum + ", Token: " + token);
                tokens.add(token);
            }
        } else
            testLogger.warning("The input string is empty.");

        // With no result name the tokens are only logged, and the count appears in the closing log
        // line.
        if (!StringUtils.isEmpty(resultName)) {
            testExecutionContext.setValue(resultName, tokens, resultScope);
            testLogger.info("Stored tokens.  Result name: " + resultName + ", token count: " + tokenNum);
        } else
            testLogger.info("End of split.  Token count: " + tokenNum);
    }
}
