/*
 * Creates a test execution container from a descriptor, a logger, a discipline code, a plugin path
 * provider, a callback host, a run mode and a UI runtime configuration, all supplied in one call.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.testapi.RunMode;

import java.util.logging.Logger;

public interface ITestExecutionContainerFactory {
    ITestExecutionContainer create(ITestExecutionContainerDescriptor tecd, Logger logger, String disciplineCode,
                                   IPluginPathProvider pluginPathProvider, String callbackHost, RunMode runMode,
                                   IUiRuntimeConfiguration uiRuntimeConfiguration);
}
