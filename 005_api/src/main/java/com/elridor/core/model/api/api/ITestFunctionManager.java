/*
 * Resolves a test function from its name.
 */
package com.elridor.core.model.api.api;

public interface ITestFunctionManager
{
	ITestFunction getTestFunction(String name);
}
