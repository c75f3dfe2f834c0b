/*
 * Performs a find-and-replace on an input value and stores the resulting value under a name. The
 * input is first brought to an IValue. The find text and case flag are packed into an ITextSearch,
 * and the replacement is packed into an ITextReplacement. Both come from BaseModelFactory and are
 * passed with the execution context to ContentSupport.doFindAndReplace. That call produces the
 * result, and this class does no matching of its own.
 */
package com.elridor.plugins.bundled.apis.string;

import com.elridor.core.content.ContentSupport;
import com.elridor.core.model.base.api.IMimeContent;
import com.elridor.core.model.base.api.ITextReplacement;
import com.elridor.core.model.base.api.ITextSearch;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.model.base.java.BaseModelFactory;
import com.elridor.core.model.base.java.ValueFactory;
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

import java.util.logging.Logger;

@TestApi(
        title = "Replace",
        summary = "Replaces all instances of string with another.",
        remarks = "",
        defaultApiGroups = "Utility",
        apiCallTitleExpression = "Replace: {input}=>{regex}=>{resultName}"
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "input", title = "Input String"),
        @TestApiParameterGroup(groupName = "regex", title = "Expression"),
        @TestApiParameterGroup(groupName = "result", title = "Result")})
public class Replace {
    
    // This is declared as Object rather than String so that MIME content objects can be passed as
    // well as plain values.
    @TestApiParameter(seq = 1,
            parameterGroup = "input",
            title = "Input String",
            summary = "The value that the replace will be run against.",
            mandatory = true)
    public Object input;

    @TestApiParameter(seq = 2,
            parameterGroup = "regex",
            title = "Find",
            summary = "The text what will be replaced.",
            mandatory = true)
    @RegexType
    public String find;

    @TestApiParameter(seq = 3,
            parameterGroup = "regex",
            title = "Replacement",
            summary = "The replacement text.",
            mandatory = true)
    @RegexType
    public String replacement;

    // Defaults to false; the value is only handed to the text search, which applies it.
    @TestApiParameter(seq = 3,
            parameterGroup = "regex",
            title = "Case Insensitive",
            summary = "Whether the matching should ignore case differences.")
    public boolean caseInsensitive;

    // ----------------------------------------------------------
    @TestApiParameter(seq = 4,
            parameterGroup = "result",
            title = "Result Name",
            summary = "The name that the resulting matches will be stored under.",
            defaultValue = "replacement")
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
        IValue inputValue;
        // MIME content is cast and passed on as the same object. Every other input, including
        // strings, is wrapped by ValueFactory.makeValue.
        if (input instanceof IMimeContent)
            inputValue = (IValue) input;
        else
            inputValue = ValueFactory.makeValue(input);
        
        ITextSearch textSearch = BaseModelFactory.makeTextSearch();
        // The find text goes into the search object as given; this class does not escape it or
        // check it.
        textSearch.setSearchString(find);
        textSearch.setCaseInsensitive(caseInsensitive);

        ITextReplacement textReplacement = BaseModelFactory.makeTextReplacement();
        textReplacement.setReplacementString(replacement);

        // Returns a new IValue, which is the only output; the input value itself is not written
        // back to the context here.
        IValue result = ContentSupport.doFindAndReplace(testExecutionContext, inputValue, textSearch, textReplacement);

        // The result is stored under resultName in the chosen scope on every call.
        testExecutionContext.setValue(resultName, result, resultScope);
    }
}
