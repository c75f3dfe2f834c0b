/*
 * Blocks the current thread for sleepSecs seconds. It writes a timing log record before the wait
 * and updates that record with the measured duration afterwards. If the wait is interrupted, the
 * interrupt flag is restored and a warning is logged instead of the update.
 */
package com.elridor.plugins.bundled.apis.control;

import com.elridor.core.model.base.java.LogRecordType;
import com.elridor.core.support.java.LoggingSupport;
import com.elridor.core.testapi.ITestExecutionContext;
import com.elridor.core.testapi.annotations.TestApi;
import com.elridor.core.testapi.annotations.TestApiExecutor;
import com.elridor.core.testapi.annotations.TestApiParameter;
import com.elridor.core.testapi.annotations.TestApiParameterGroup;
import com.elridor.core.testapi.annotations.TestApiParameterGroups;
import com.elridor.core.testapi.annotations.TestExecutionContext;
import com.elridor.core.testapi.annotations.TestLogger;

import java.util.logging.Logger;

@TestApi(title = "Sleep", summary = "Pauses test execution for the specified length of time.",
        remarks = "Rather use the Wait For API if you need to wait for a value to arrive or a condition to be met.", defaultApiGroups = {"Control"},
        apiCallTitleExpression = "Sleep for {sleepSecs} seconds"
)
@TestApiParameterGroups(parameterGroups = {
        @TestApiParameterGroup(groupName = "duration", title = "Duration"),
        @TestApiParameterGroup(groupName = "errorhandling", title = "Error Handling")
})

public class Sleep {

    // Seconds to wait, multiplied by 1000 in int arithmetic before being passed to Thread.sleep. A
    // value of 0 returns almost at once.
    @TestApiParameter(seq = 1, title = "Sleep For (seconds)", parameterGroup = "duration", summary = "The number of seconds to wait for.", remarks = "", mandatory = false, defaultValue = "10")
    public int sleepSecs;

    @TestExecutionContext
    public ITestExecutionContext testExecutionContext;

    @TestLogger
    public Logger testLogger;

    @TestApiExecutor
    public void execute() {
        // The returned sequence lets this same record be updated with the outcome once the wait
        // ends.
        long logSeq = LoggingSupport.info(testExecutionContext, LogRecordType.TIMING, "Doing timed sleep.  Requested duration(seconds): " + sleepSecs);
        // Start time for measuring the actual duration, which is reported in whole seconds by
        // integer division: for example, 10,700 ms shows as 10.
        long startUtc = System.currentTimeMillis();

        try {
            Thread.sleep(sleepSecs * 1000);
            LoggingSupport.update(testExecutionContext, logSeq, "Timed sleep successful.  Requested duration(seconds): " + sleepSecs + ", Actual duration(seconds): " + ((System.currentTimeMillis() - startUtc) / 1000));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so code further up this
            // thread can still see the interruption.
            Thread.currentThread().interrupt();
            LoggingSupport.warning(testExecutionContext, "The timed sleep was interrupted.  Requested duration(seconds): " + sleepSecs + ", Actual duration(seconds): " + ((System.currentTimeMillis() - startUtc) / 1000));
        }
    }

}
