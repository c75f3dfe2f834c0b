/*
 * Carries what a test execution container reports about itself: an identifier plus collections of
 * test APIs, test functions, page objects, page controls, page waits, page strategies and web
 * components, and a list of test run monitor names. It is filled either all at once by the full
 * constructor or from an IPortableSerializer through fromPortable, and toPortable writes the same
 * fields back. There are no setters, so after construction or deserialization the state can change
 * only through the collection objects the getters hand out.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.serialization.api.IPortable;
import com.elridor.core.serialization.api.IPortableSerializer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerMetadata;

import java.util.Collection;
import java.util.List;

public class TestExecutionContainerMetadataImpl implements ITestExecutionContainerMetadata {

    private IIdentifier id;
    private Collection<ITestApi> testApis;
    private Collection<ITestFunction> testFunctions;
    private Collection<IPageObject> pageObjects;
    private Collection<IPageControl> pageControls;
    private Collection<IPageWaitClass> pageWaits;
    private Collection<IPageStrategy> pageStrategies;
    private Collection<IWebComponent> webComponents;
    private List<String> testRunMonitors;

    /**
     * Leaves every field null until fromPortable fills them.
     */
    public TestExecutionContainerMetadataImpl() {}

    /**
     * Stores each argument reference as given, without copying or null checks, so later changes to
     * a passed collection show through the matching getter.
     */
    public TestExecutionContainerMetadataImpl(IIdentifier id, Collection<ITestApi> testApis,
            Collection<ITestFunction> testFunctions,
            Collection<IPageObject> pageObjects,
            Collection<IPageControl> pageControls,
            Collection<IPageWaitClass> pageWaits, 
            Collection<IPageStrategy> pageStrategies,
            Collection<IWebComponent> webComponents, List<String> testRunMonitors) {
        super();
        this.id = id;
        this.testApis = testApis;
        this.testFunctions = testFunctions;
        this.pageObjects = pageObjects;
        this.pageControls = pageControls;
        this.pageWaits = pageWaits;
        this.pageStrategies = pageStrategies;
        this.webComponents = webComponents;
        this.testRunMonitors = testRunMonitors;
    }

    @Override
    public IIdentifier getId() {
        return id;
    }

    @Override
    public Collection<ITestApi> getTestApis() {
        return testApis;
    }

    @Override
    public Collection<ITestFunction> getTestFunctions() {
        return testFunctions;
    }

    @Override
    public Collection<IPageObject> getPageObjects() {
        return pageObjects;
    }

	@Override
	public List<String> getTestRunMonitors() {
		return testRunMonitors;
	}

    @Override
    public Collection<IPageControl> getPageControls() {
        return pageControls;
    }

    @Override
    public Collection<IPageWaitClass> getPageWaits() {
        return pageWaits;
    }

    @Override
    public Collection<IPageStrategy> getPageStrategies() {
        return pageStrategies;
    }

    @Override
    public Collection<IWebComponent> getWebComponents() {
        return webComponents;
    }

    @Override
    public Object fromPortable(IPortableSerializer serializer) {
        // The id is read as a nested portable object stored as an attribute and then cast to
        // IIdentifier, so the serializer must produce that type or this line throws
        // ClassCastException.
        id = (IIdentifier) serializer.getPortable(1, "id", "id", IPortable.FieldPlacement.AsAttribute, null);
        // Collections use field numbers 10 to 17 as child elements with a null default, so an
        // absent element leaves its field null rather than empty. Each getList result is assigned
        // without a cast, so the element types rest on what the serializer stored.
        testApis = serializer.getList(10, "testApis", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        testFunctions = serializer.getList(11, "testFunctions", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        pageObjects = serializer.getList(12, "pageObjects", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        pageControls = serializer.getList(13, "pageControls", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        pageWaits = serializer.getList(14, "pageWaits", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        pageStrategies = serializer.getList(15, "pageStrategies", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        webComponents = serializer.getList(16, "webComponents", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        testRunMonitors = serializer.getList(17, "testRunMonitors", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        return this;
    }

    @Override
    public void toPortable(IPortableSerializer serializer) {
        serializer.put(id, 1, "id", IPortable.FieldPlacement.AsAttribute, null);
        serializer.put(testApis, 10, "testApis", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(testFunctions, 11, "testFunctions", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(pageObjects, 12, "pageObjects", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(pageControls, 13, "pageControls", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(pageWaits, 14, "pageWaits", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(pageStrategies, 15, "pageStrategies", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(webComponents, 16, "webComponents", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
        serializer.put(testRunMonitors, 17, "testRunMonitors", IPortable.FieldPlacement.AsElement, null); //$NON-NLS-1$
    }
}
