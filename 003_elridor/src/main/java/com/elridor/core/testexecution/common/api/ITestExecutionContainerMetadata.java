/*
 * Holds the identifier and the discovered Test APIs, Test Functions, Page Objects, page controls,
 * waits, strategies, Web Components and test run monitor names of a container; the container
 * interface returns it from completeConnection and refresh.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

import java.util.Collection;
import java.util.List;

public interface ITestExecutionContainerMetadata extends IPortable {

	/**
	 * Interface fields are implicitly public, static and final, so the modifiers here are
	 * redundant.
	 */
	static final String PORTABLE_TAG = "tecMetadata";

	IIdentifier getId();

	Collection<ITestApi> getTestApis();

	Collection<ITestFunction> getTestFunctions();

	Collection<IPageObject> getPageObjects();
	
	Collection<IPageControl> getPageControls();
	
	Collection<IPageWaitClass> getPageWaits();

	Collection<IPageStrategy> getPageStrategies();

	Collection<IWebComponent> getWebComponents();

	List<String> getTestRunMonitors();
}
