package com.elridor.core.model.base.api;

import java.util.List;

/**
 * This interface should be implemented by all elements which may have test methods.
 */
public interface IHasTestMethods {
	List<ITestMethod> getTestMethods();

	/**
	 * Lookup is by name only; no identifier overload is declared.
	 */
	ITestMethod getTestMethod(String name);

	void setTestMethods(List<ITestMethod> testMethods);

	void addTestMethod(ITestMethod testMethod);

	void addTestMethod(int index, ITestMethod testMethod);
}
