/*
 * Single-method service that is given a runtime configuration and a runner to monitor, and returns
 * a boolean.
 */
package com.elridor.testrunner.api;

import com.elridor.core.model.base.api.IRuntimeConfiguration;

public interface ITestRunMonitorService {
    boolean monitorTestRun(IRuntimeConfiguration runtimeConfiguration, ITestRunner testRunner);
}
