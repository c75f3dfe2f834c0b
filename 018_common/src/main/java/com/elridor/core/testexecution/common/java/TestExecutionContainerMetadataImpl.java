/*
 * Carries the metadata for a test execution container: an identifier, collections of test APIs,
 * test functions, page objects, page controls and page wait classes, and a list of strings for
 * test run monitors. It is filled either by the full constructor or by fromPortable, and
 * toPortable writes the same seven fields back. Getters hand out the stored collections themselves
 * rather than copies.
 */
package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageWaitClass;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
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
	private List<String> testRunMonitors;


	/**
	 * Leaves all fields null so that fromPortable can fill them.
	 */
	public TestExecutionContainerMetadataImpl(){
		
	}

	/**
	 * Keeps references to the given collections, so any later change the caller makes to them
	 * shows through the getters.
	 */
	public TestExecutionContainerMetadataImpl(IIdentifier id, Collection<ITestApi> testApis, Collection<ITestFunction> testFunctions, Collection<IPageObject> pageObjects, Collection<IPageControl> pageControls, Collection<IPageWaitClass> pageWaits, List<String> testRunMonitors) {
		this.id = id;
		this.testApis = testApis;
		this.testFunctions = testFunctions;
		this.pageObjects = pageObjects;
		this.pageControls = pageControls;
		this.pageWaits = pageWaits;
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
	public Object fromPortable(IPortableSerializer serializer) {
		// The id is a nested portable object stored as an attribute under number 1, while the
		// collections use numbers 10 to 15 as elements. Numbers 2 to 9 are not used here, and
		// every number and name must match toPortable.
		id                 = (IIdentifier) serializer.getPortable(1,  "id" , "id", IPortable.FieldPlacement.AsAttribute, null);
		testApis           = serializer.getList(10, "testApis"       , IPortable.FieldPlacement.AsElement, null);
		testFunctions      = serializer.getList(11, "testFunctions"  , IPortable.FieldPlacement.AsElement, null);
		pageObjects        = serializer.getList(12, "pageObjects"    , IPortable.FieldPlacement.AsElement, null);
		pageControls       = serializer.getList(13, "pageControls"   , IPortable.FieldPlacement.AsElement, null);
		pageWaits          = serializer.getList(14, "pageWaits"      , IPortable.FieldPlacement.AsElement, null);
		// The raw List cast lets the serializer's result be assigned to a List of String; the
		// element type is not checked at this point.
		testRunMonitors    = (List) serializer.getList(15, "testRunMonitors", IPortable.FieldPlacement.AsElement, null);
	
		return this;
	}

	@Override
	public void toPortable(IPortableSerializer serializer) {
		serializer.put(id,            1, "id",             IPortable.FieldPlacement.AsAttribute, null);
		serializer.put(testApis,      10, "testApis",      IPortable.FieldPlacement.AsElement, null);
		serializer.put(testFunctions, 11, "testFunctions", IPortable.FieldPlacement.AsElement, null);
		serializer.put(pageObjects,   12, "pageObjects",   IPortable.FieldPlacement.AsElement, null);
		serializer.put(pageControls,  13, "pageControls",  IPortable.FieldPlacement.AsElement, null);
		serializer.put(pageWaits,     14, "pageWaits",     IPortable.FieldPlacement.AsElement, null);
		serializer.put(testRunMonitors,     15, "testRunMonitors",     IPortable.FieldPlacement.AsElement, null);
	}
}
