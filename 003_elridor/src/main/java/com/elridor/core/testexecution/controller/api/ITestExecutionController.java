/*
 * Control handle passed to listeners, offering only a request to stop execution.
 */
package com.elridor.core.testexecution.controller.api;

public interface ITestExecutionController {
	void stop();
}
