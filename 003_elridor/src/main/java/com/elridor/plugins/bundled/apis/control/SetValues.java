/*
 * Stores each configured entry in the test execution context under its path and scope. For each
 * entry it writes a start record, a detail record holding the scope, and an end record. Entries
 * with an empty path are skipped with a warning that carries their 1-based position. When an entry
 * has an IValue, that object is stored instead of the raw value, and if it reports a password, the
 * logs show a placeholder instead of the value.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.ValueScope;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestApiResultName;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Set Values API
 * <p>
 * Sets the value of one or more test variables.
 * </p>
 *
 */
@TestApi(title = "Set Values", summary = "Sets the value of one or more test variables.",
        remarks = "", defaultApiGroups = {"Control"}, apiCallTitleExpression = "Set Values: {values.valuePath}",
        aliases = {"com.otgsolutions.testbench.apis.bundled.control.SetValues"})
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "values", title = "Values", itemTitle = "Value", imagePath = "images/icons/itemtypes/Icon-ParametersOut.png", newItemImagePath = "icons/actions/addapiparameterout_16x16.gif")
})
public class SetValues {

    @TestApiParameter(seq = 1, title = "Values", summary = "The values to be set.", remarks = "", mandatory = false, defaultValue = "1", parameterGroup = "values", containedType = Value.class)
    public List<Value> values;
    @TestLogger
    public Logger testLogger;
    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    // Text written to the logs in place of a value whose IValue reports it is a password.
    public static final String PASSWORD_TEXT = "{Password}";

    // One entry to set. valuePath names the target, and valueScope defaults to Test.
    public static class Value {

        @TestApiParameter(seq = 1, title = "Value Name", summary = "The name of the value to be set.  May contain sub-values, e.g. 'Value1.SubValue1'.", mandatory = true)
        @TestApiResultName
        public String valuePath;

        @TestApiParameter(seq = 2, title = "Value", summary = "The value to be set.", mandatory = false)
        public Object value;

        @TestApiParameter(seq = 3, title = "Value Scope", summary = "The life-time of the stored value.  Only applies to the parent value if you specify sub-values, e.g. 'Value1.SubValue1'.", mandatory = true, defaultValue = "Test")
        public ValueScope valueScope = ValueScope.Test;

        /**
         * When non-null, this is stored in place of value and decides whether the logs mask it.
         */
        public IValue iValue;
    }

    @TestApiExecutor
    public void execute() {
        // 1-based position of the current entry, used in the warning for an entry without a name;
        // for example, the third entry reports 3.
        int valueNum = 0;

        for (Value value : values) {
            ++valueNum;

            // An entry with a null or empty path gets a start record, a warning and an end record
            // with blank text, and nothing is stored for it.
            if (StringUtils.isEmpty(value.valuePath)) {
                LoggingSupport.logBasicStart(testExecutionContext, "test.def.control.set.inProgress.setValue", "", "");
                LoggingSupport.logWarning(testExecutionContext, "test.def.control.set.warning.noValueName", null, valueNum);
                LoggingSupport.logBasicEnd(testExecutionContext, "test.def.control.set.success.setValue", new Object[]{"", ""});
                continue;
            }

            // Masking applies only when an IValue is present and reports a password. Any other
            // value is shown through the context's toString.
            boolean isPassword = value.iValue != null && value.iValue.isPassword();
            String valueToShow = isPassword ? PASSWORD_TEXT : testExecutionContext.toString(value.value);
            // The sequence returned by the start record attaches the scope detail to that record.
            long basicRecordSeq = LoggingSupport.logBasicStart(testExecutionContext, "test.def.control.set.inProgress.setValue", value.valuePath, valueToShow);
            LoggingSupport.logDetail(testExecutionContext, basicRecordSeq, "test.def.control.set.inProgress.valueConfig", new Object[]{value.valueScope});
            testExecutionContext.setValue(value.valuePath, value.iValue == null ? value.value : value.iValue, value.valueScope);
            LoggingSupport.logBasicEnd(testExecutionContext, "test.def.control.set.success.setValue", new Object[]{value.valuePath, valueToShow});
        }
    }
}
