/*
 * Getters describing what a test execution container offers: its id, the Test APIs, Test
 * Functions, page objects, page controls and page waits, and the names of its test run monitors.
 * It extends IPortable, so it can be serialised.
 */
package com.elridor.core.testexecution.common.api;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;

import java.util.Collection;
import java.util.List;

public interface ITestExecutionContainerMetadata extends IPortable {
    /**
     * Interface fields are implicitly public, static and final, so every implementation shares
     * this one tag string.
     */
    String PORTABLE_TAG = "tecMetadata";

    IIdentifier getId();
    Collection<ITestApi> getTestApis();
    Collection<ITestFunction> getTestFunctions();
    Collection<IPageObject> getPageObjects();
    Collection<IPageControl> getPageControls();
    Collection<IPageWaitClass> getPageWaits();
    List<String> getTestRunMonitors();
}
