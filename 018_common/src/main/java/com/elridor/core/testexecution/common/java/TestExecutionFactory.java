package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.ITestApiCompoundParameter;
import com.elridor.core.model.api.api.ITestApiParameter;

/**
 * Factory class for creating instances of the Test Execution Model.
 */
public class TestExecutionFactory {

	/**
	 * Create an empty instance of TestApiParameter.
	 * @return Newly created instance
	 */
	public static ITestApiParameter makeTestApiParameter() {
		// No fields are set; the caller fills them through the setters.
		ITestApiParameter result = new TestApiParameterImpl();
		return result;
	}

	/**
	 * Create an instance of TestApiParameter.
	 * @param name Parameter name
	 * @param title Parameter title
	 * @param parameterGroupName Parameter group name
	 * @return Newly created instance
	 */
	public static ITestApiParameter makeTestApiParameter(String name, 
												   String title, String parameterGroupName) {
		// Only name, title and group name are set; every other field keeps the default of
		// TestApiParameterImpl.
		ITestApiParameter result = new TestApiParameterImpl();
		result.setName(name);
		result.setTitle(title);
		result.setParameterGroupName(parameterGroupName);
		return result;
	}

	/**
	 * Create an instance of TestApiCompoundParameter.
	 * @param name Parameter name
	 * @param title Parameter title
	 * @param parameterGroupName Parameter group name
	 * @param isList Whether the parameter is a list
	 * @return Newly created instance
	 */
	public static ITestApiCompoundParameter makeTestApiCompoundParameter(String name, 
												   String title, String parameterGroupName, boolean isList) {
		// The same three fields as makeTestApiParameter are set, plus the list flag, and the
		// result is returned through the compound interface.
		TestApiCompoundParameterImpl result = new TestApiCompoundParameterImpl();
		result.setName(name);
		result.setTitle(title);
		result.setParameterGroupName(parameterGroupName);
		result.setList(isList);
		return result;
	}
}
