/*
 * Mutable snapshot of what one test execution container provides: its test APIs, test functions,
 * page objects, controls, waits, strategies and web components, plus a list of test run monitor
 * strings and an update sequence number. The constructor fills most collections; page waits and
 * test run monitors stay null until their setters are called. Every getter returns the stored
 * reference itself, so changes made through a returned collection are seen by all holders of this
 * state.
 */
package com.elridor.core.testexecution.controller.api;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;

import java.util.Collection;
import java.util.List;

public class TestExecutionContainerState {
	private Collection<ITestApi> testApis;
	private Collection<ITestFunction> testFunctions;
	private Collection<IPageObject> pageObjects;
	private Collection<IPageControl> pageControls;
	/**
	 * Set only through setPageWaits and null until then.
	 */
	private Collection<IPageWaitClass> pageWaits;
	private Collection<IPageStrategy> pageStrategies;
	private Collection<IWebComponent> webComponents;

	/**
	 * Starts at zero, as no constructor argument sets it; only setLastUpdatedSeq changes it.
	 */
	private int lastUpdatedSeq;
	private ITestExecutionContainer testExecutionContainer;
	/**
	 * Null until setTestRunMonitors is called, since the constructor does not take it.
	 */
	private List<String> testRunMonitors;

	/**
	 * The six collections are stored as passed, without copying, and any of them may be null
	 * because nothing checks them.
	 */
	public TestExecutionContainerState(ITestExecutionContainer testExecutionContainer,
			Collection<ITestApi> testApis, Collection<ITestFunction> testFunctions,
			Collection<IPageObject> pageObjects, Collection<IPageControl> pageControls,
			Collection<IPageStrategy> pageStrategies, Collection<IWebComponent> webComponents) {
		this.testExecutionContainer = testExecutionContainer;
		this.testApis = testApis;
		this.testFunctions = testFunctions;
		this.pageObjects = pageObjects;
		this.pageControls = pageControls;
		this.pageStrategies = pageStrategies;
		this.webComponents = webComponents;
	}

	public int getLastUpdatedSeq() {
		return lastUpdatedSeq;
	}

	public void setLastUpdatedSeq(int lastUpdatedSeq) {
		this.lastUpdatedSeq = lastUpdatedSeq;
	}

	public Collection<ITestApi> getTestApis() {
		return testApis;
	}

	public ITestExecutionContainer getTestExecutionContainer() {
		return testExecutionContainer;
	}

	public Collection<ITestFunction> getTestFunctions() {
		return testFunctions;
	}

	/**
	 * Replaces the reference outright; the previous collection is not merged in.
	 */
	public void setTestApis(Collection<ITestApi> testApis) {
		this.testApis = testApis;
	}

	public void setTestFunctions(Collection<ITestFunction> testFunctions) {
		this.testFunctions = testFunctions;
	}

	public Collection<IPageObject> getPageObjects() {
		return pageObjects;
	}

	public void setPageObjects(Collection<IPageObject> pageObjects) {
		this.pageObjects = pageObjects;
	}

	/**
	 * Stores the given list as is, so later changes to that list show through getTestRunMonitors.
	 */
	public void setTestRunMonitors(List<String> list) {
		this.testRunMonitors = list;
	}

	public List<String> getTestRunMonitors() {
		return testRunMonitors;
	}

	public void setPageControls(Collection<IPageControl> pageControls) {
		this.pageControls = pageControls;
	}

	public void setPageWaits(Collection<IPageWaitClass> pageWaits) {
		this.pageWaits = pageWaits;
	}

	public Collection<IPageControl> getPageControls() {
		return pageControls;
	}

	public Collection<IPageStrategy> getPageStrategies() {
		return pageStrategies;
	}

	public void setPageStrategies(Collection<IPageStrategy> pageStrategies) {
		this.pageStrategies = pageStrategies;
	}

	public Collection<IWebComponent> getWebComponents() {
		return webComponents;
	}

	public void setWebComponents(Collection<IWebComponent> webComponents) {
		this.webComponents = webComponents;
	}
}
