/*
 * Starts a test execution container as an external process and returns a proxy for it. The command
 * line is the command followed by the parameters. A proxy is configured from the runtime
 * configuration and the descriptor's parameters. The process environment is filled from the
 * configured name=value entries plus the proxy's connection port, and then the process is started
 * and handed to the proxy. Any failure is wrapped in a TestError that names the command.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.model.base.annotations.Parameter;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory for test execution container instances.
 */
public class LocalTestExecutionContainerFactory implements ITestExecutionContainerFactory {
	/**
	 * The command to execute to start the test execution container.
	 */
	@Parameter(mandatory = true)
	public String command;

	/**
	 * Command line parameters passed to the command.
	 */
	@Parameter(mandatory = false, itemName = "parameter")
	public List<String> parameters;

	/**
	 * Environment variables for the command, each as name=value.
	 */
	@Parameter(mandatory = false, itemName = "environmentVariables")
	public List<String> environmentVariables;

	/**
	 * The working directory for the command. If omitted the current working
	 * directory is used.
	 */
	@Parameter(mandatory = false)
	public String workingDirectory;

	@Override
	public ITestExecutionContainer create(ITestExecutionContainerDescriptor forDescriptor, Logger tecLogger, String relativePathRoot,
			IPluginPathProvider pluginPathProvider, String testArtifactsPath, RunMode runMode, IUiRuntimeConfiguration rc) {
		assert command != null;
		try {
			String[] commands;
			if (!CollectionSupport.isNullOrEmpty(parameters)) {
				// One slot more than the parameters, with the command at index 0; e.g. command
				// "java" and parameters ["-jar", "tec.jar"] give ["java", "-jar", "tec.jar"].
				commands = new String[parameters.size() + 1];
				commands[0] = command;
				int i = 1;
				for (String parameter : parameters) {
					commands[i] = parameter;
					i++;
				}
			} else {
				commands = new String[] { command };
			}
			// Only prepares the process; nothing runs until start() is called.
			ProcessBuilder processBuilder = new ProcessBuilder(commands);
			// Created before the process starts because its connection port must be known to put
			// into the environment.
			LocalTestExecutionContainerProxy tecProxy = new LocalTestExecutionContainerProxy(forDescriptor, tecLogger);

			tecProxy.setTestProjectPath(rc.getTestProjectPath());
			tecProxy.setTestProjectCachePath(rc.getTestProjectCachePath());
			tecProxy.setTestArtifactsPath(testArtifactsPath);
			tecProxy.setWebBrowserConfiguration(rc.getSelectedBrowserConfiguration());
			tecProxy.setRunMode(runMode);
			tecProxy.setChromeExtensionPath(rc.getChromeExtensionPath());
			tecProxy.setChromeExtensionConnectUrl(rc.getChromeExtensionConnectUrl());
			tecProxy.setUiTimeouts(rc.getPageLoadTimeoutMs(), rc.getScriptTimeoutMs(), rc.getDefaultWaitTimeoutMs());
			tecProxy.setRunTimeConfigurationProperties(rc.getRunTimeConfigurationProperties());
			TypeSupport.injectParameters(tecProxy, forDescriptor.getTestExecutionContainerParameters());

			// Starts as a copy of this process's environment; entries put here add or replace
			// variables for the child only.
			Map<String, String> environment = processBuilder.environment();
			if (!CollectionSupport.isNullOrEmpty(environmentVariables)) {
				for (String environmentVariable : environmentVariables) {
					// Split at the first '=', so the value may contain '='; "A=b=c" gives name "A"
					// and value "b=c", "A=" and "A" both give value "".
					int equalsPos = environmentVariable.indexOf('=');
					String name;
					String value;
					if (equalsPos >= 0) {
						name = environmentVariable.substring(0, equalsPos);
						value = equalsPos < environmentVariable.length() - 1 ? environmentVariable.substring(equalsPos + 1) : "";
					} else {
						name = environmentVariable;
						value = "";
					}
					environment.put(name, value);
				}
			}
			// Put after the configured variables, so a list entry with the same name is replaced
			// by the actual port.
			environment.put("PROVAR_PORT", Integer.toString(tecProxy.getConnectionPort()));

			// A null or empty working directory leaves the child in the current working directory.
			if (!StringUtils.isEmpty(workingDirectory)) {
				processBuilder.directory(new File(workingDirectory));
			}
			Process process = processBuilder.start();
			// The proxy takes over the running process before it is returned.
			tecProxy.start(process);
			return tecProxy;
		} catch (Exception ex) {
			throw new TestError(ex, this, "create", "newInstance",
					"Failed to create instance of Test Execution Container implementation.  command: {1}, messages: {2}.", command,
					MessageSupport.getExceptionMessages(ex));
		}
	}
}
