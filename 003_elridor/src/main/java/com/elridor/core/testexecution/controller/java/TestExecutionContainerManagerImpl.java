/*
 * Keeps a registry of test execution containers keyed by identifier, each with a state object
 * holding the APIs, functions and page metadata it exposes. createTestExecutionContainer loads a
 * factory class by name, builds the container, gives it a sequential id and registers it. When the
 * container reports that it is starting, its connection metadata is copied into the state. The
 * lookup methods scan every registered state, so they find functions and APIs whichever container
 * provides them. The constructor publishes the newest instance in INSTANCE, and the id counter is
 * static, so ids stay distinct across instances.
 */
package com.elridor.core.testexecution.controller.java;

import com.elridor.core.model.api.api.IPageControl;
import com.elridor.core.model.api.api.IPageObject;
import com.elridor.core.model.api.api.IPageStrategy;
import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.api.api.ITestFunction;
import com.elridor.core.model.api.api.IWebComponent;
import com.elridor.core.model.base.api.IIdentifier;
import com.elridor.core.model.base.api.IPluginPathProvider;
import com.elridor.core.model.base.api.ITestExecutionContainerDescriptor;
import com.elridor.core.model.base.api.IUiRuntimeConfiguration;
import com.elridor.core.model.base.api.exceptions.TestError;
import com.elridor.core.model.base.java.IdentifierImpl;
import com.elridor.core.model.base.java.TypeSupport;
import com.elridor.core.support.java.CollectionSupport;
import com.elridor.core.support.java.MessageSupport;
import com.elridor.core.testapi.RunMode;
import com.elridor.core.testexecution.common.api.ITestExecutionContainer;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerFactory;
import com.elridor.core.testexecution.common.api.ITestExecutionContainerMetadata;
import com.elridor.core.testexecution.common.java.PortableIdentifierImpl;
import com.elridor.core.testexecution.controller.api.ITestExecutionContainerManager;
import com.elridor.core.testexecution.controller.api.TestExecutionContainerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Manages the Test Execution Containers allocated for each plugin and exposes the functions.
 */
public class TestExecutionContainerManagerImpl implements ITestExecutionContainerManager {
	/**
	 * Set by every constructor call, so it refers to the most recently constructed manager.
	 */
	public static TestExecutionContainerManagerImpl INSTANCE = null;
	/**
	 * Shared by all instances and pre-incremented, so the first container gets id 1.
	 */
	private static int nextTecId = 0;
	/**
	 * A plain HashMap has no defined iteration order, so when several containers match a lookup,
	 * which one is returned is not fixed.
	 */
	private Map<IIdentifier,TestExecutionContainerState> tecStateMap = new HashMap<IIdentifier,TestExecutionContainerState>();
	/**
	 * Set when a descriptor named sf is created; it stays set even after that container is
	 * unregistered.
	 */
	private IIdentifier bundledTecId = null;
	/**
	 * Set for each Selenium plugin descriptor, so a later Selenium descriptor overwrites the
	 * earlier id.
	 */
	private IIdentifier seleniumTecId = null;

	/**
	 * Construct the Test Execution Container Manager.
	 */
	public TestExecutionContainerManagerImpl() {
		INSTANCE = this;
	}
	
	/** {@inheritDoc} */
	public ITestExecutionContainer getTestExecutionContainer(IIdentifier forId) throws TestError {
		return getTestExecutionContainerState(forId).getTestExecutionContainer();
	}
	
	/** {@inheritDoc} */
	public TestExecutionContainerState getTestExecutionContainerState(IIdentifier forId) {
		// An unknown id throws TestError instead of returning null.
		TestExecutionContainerState tecState = tecStateMap.get(forId);
		if (tecState == null)
			throw new TestError(this, "getTestExecutionContainer", "checkNull", "No Test Execution Container is registered for the supplied key.  Key: {1}.", forId);
		return tecState;
	}
	
	public boolean isRegistered(IIdentifier tecId) {
		return tecStateMap.containsKey(tecId);
	}

	/**
	 * Create and initialize the Test Execution Container for the specified TEC descriptor.
	 * 
	 * @param forDescriptor TEC descriptor to create and initialize the TEC for.
	 * @param tecLogger The Logger object to use as the Test Execution Container Logger when creating the container.
	 * @param relativePathRoot Root for relative paths.
	 * @param pluginPathProvider Supplies the root of the plugin installation folders.
	 * @param testArtifactsPath Absolute path to the test artifacts folder.
	 */
	public TestExecutionContainerState createTestExecutionContainer(ITestExecutionContainerDescriptor forDescriptor, Logger tecLogger, String relativePathRoot, IPluginPathProvider pluginPathProvider, String testArtifactsPath, RunMode runMode, IUiRuntimeConfiguration rc) {
		assert(forDescriptor != null);
		assert(forDescriptor.getTestExecutionContainerFactoryClassName() != null);
		Class<?> factoryClass;
		try {
			// Resolved through this class's loader, and newInstance then needs an accessible
			// no-argument constructor on the factory.
			factoryClass = Class.forName(forDescriptor.getTestExecutionContainerFactoryClassName());
		} catch (ClassNotFoundException cnfEx) {
			throw new TestError(this, "createTestExecutionContainer", null, "Could not load factory class for Test Execution Container.  TestExecutionContainerFactoryClassName: {1}.", forDescriptor.getTestExecutionContainerFactoryClassName());
		}
		Object factoryObject;
		try {
			factoryObject = factoryClass.newInstance();
		} catch (Exception ex) {
			throw new TestError(ex, this, "createTestExecutionContainer", "newInstance", "Error creating an instance of the factory class for Test Execution Container.  TestExecutionContainerFactoryClassName: {1}, Messages: {2}.", forDescriptor.getTestExecutionContainerFactoryClassName(), MessageSupport.getExceptionMessages(ex));
		}
		if (!(factoryObject instanceof ITestExecutionContainerFactory)) {
			throw new TestError(this, "createTestExecutionContainer", "instanceof", "The factory class for Test Execution Container does not implement ITestExecutionContainerFactory.  TestExecutionContainerFactoryClassName: {1}.", forDescriptor.getTestExecutionContainerFactoryClassName());
		}	
		ITestExecutionContainerFactory factory = (ITestExecutionContainerFactory)factoryObject;
		// Descriptor parameters are injected after the type check and before create, so the
		// factory already holds them while building the container.
		TypeSupport.injectParameters(factoryObject, forDescriptor.getTestExecutionContainerFactoryParameters());
		ITestExecutionContainer tec = factory.create(forDescriptor, tecLogger, relativePathRoot, pluginPathProvider, testArtifactsPath, runMode, rc);
		int tecId;
		// Only the counter increment is synchronized; the map updates below are not.
		synchronized (this) {
			tecId = ++nextTecId;
		}
		// For example, counter value 3 becomes the identifier string 3, which is also the map key
		// used at registration.
		tec.setId(new PortableIdentifierImpl(Integer.toString(tecId)));
		if("sf".equals(forDescriptor.getName())) {
			bundledTecId = tec.getId();
		}
		if(forDescriptor.isSeleniumPlugin()) {
			seleniumTecId = tec.getId();
		}
		// Registered with every collection null; the lookups skip null collections, so a container
		// that is not starting exposes nothing to them.
		TestExecutionContainerState tecState = registerTestExecutionContainer(tec, null, null, null, null, null, null);
		if (tec.getStatus() == ITestExecutionContainer.Status.starting) {
			// The numeric id is passed to completeConnection together with the project and
			// Selenium flags from the descriptor.
			ITestExecutionContainerMetadata tecMetadata = tec.completeConnection(tecId, forDescriptor.isProjectPlugin(), forDescriptor.isSeleniumPlugin());
			tecState.setTestApis(tecMetadata.getTestApis());
			tecState.setTestFunctions(tecMetadata.getTestFunctions());
			tecState.setPageControls(tecMetadata.getPageControls());
			tecState.setPageObjects(tecMetadata.getPageObjects());
			tecState.setPageWaits(tecMetadata.getPageWaits());
			tecState.setTestRunMonitors(tecMetadata.getTestRunMonitors());
			tecState.setPageStrategies(tecMetadata.getPageStrategies());
			tecState.setWebComponents(tecMetadata.getWebComponents());
		}
		return tecState;
	}

	/**
	 * Register the supplied Test Execution Container together with its test APIs, functions and page metadata.
	 * 
	 * <p>Throws a {@link TestError} if a container is already registered under the same Id.
	 * 
	 * @param tec The Test Execution Container to register.
	 * @param testFunctions The test functions to associate with the container.
	 */
	public TestExecutionContainerState registerTestExecutionContainer(ITestExecutionContainer tec, Collection<ITestApi> testApis, Collection<ITestFunction> testFunctions, Collection<IPageObject> pageObjects, Collection<IPageControl> pageControls, Collection<IPageStrategy> pageStrategies, Collection<IWebComponent> webComponents) {
		assert(tec != null);
		// A duplicate id is rejected rather than replacing the existing state.
		if (tecStateMap.containsKey(tec.getId())) throw new TestError(this, "registerTestExecutionContainer", null, "A Test Execution Container is already registered for the supplied key.  Key: {1}.", tec.getId());
		TestExecutionContainerState state = new TestExecutionContainerState(tec, testApis, testFunctions, pageObjects, pageControls, pageStrategies, webComponents);
		tecStateMap.put(tec.getId(), state);
		return state;
	}
	
	/**
	 * Remove the Test Execution Container for the specified Test Execution Container Id.
	 * 
	 * @param tecId The Identifier of the Test Execution Container to remove.
	 */
	public void unregisterTestExecutionContainer(IIdentifier tecId) {
		assert(tecId != null);
		// Removing an unknown id does nothing; bundledTecId and seleniumTecId are not cleared, so
		// their getters throw TestError once their container is removed.
		tecStateMap.remove(tecId);
	}
	
	/** {@inheritDoc} */
	@Override
	public List<ITestExecutionContainer> getTestExecutionContainers() {
		List<ITestExecutionContainer> result = new ArrayList<ITestExecutionContainer>();
		for (TestExecutionContainerState state : tecStateMap.values()) {
			result.add(state.getTestExecutionContainer());
		}
		return result;
	}
	
	public Collection<TestExecutionContainerState> getTestExecutionContainerStates() {
		// Returns the map's live values view, so later registrations and removals show through it.
		return tecStateMap.values();
	}

	/** {@inheritDoc} */
	@Override
	public ITestApi getTestApi(IIdentifier id) {
		for (TestExecutionContainerState state : tecStateMap.values()) {
			if (state.getTestApis() == null) continue;
			for (ITestApi testApi : state.getTestApis()) {
				// A match is either the exact id or the id's string form appearing in the API's
				// alias list.
				if (id.equals(testApi.getId())) return testApi;
				if (!CollectionSupport.isNullOrEmpty(testApi.getAliases())
					&& testApi.getAliases().contains(id.asString()))
					return testApi;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ITestFunction getTestFunction(IIdentifier id) {
		// The cast requires an IdentifierImpl; any other identifier type throws
		// ClassCastException.
		IdentifierImpl idImpl = (IdentifierImpl)id;
		for (TestExecutionContainerState state : tecStateMap.values()) {
			if (state.getTestFunctions() == null) continue;
			for (ITestFunction testFunction : state.getTestFunctions()) {
				if (id.equals(testFunction.getId())) return testFunction;
				// Falls back to matching the raw id string against the function name.
				if (idImpl.getId().equals(testFunction.getName())) return testFunction;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public TestExecutionContainerState getTestFunctionContainerState(IIdentifier id) {
		for (TestExecutionContainerState state : tecStateMap.values()) {
			if (state.getTestFunctions() == null) continue;
			for (ITestFunction testFunction : state.getTestFunctions()) {
				// Unlike getTestFunction, this matches by id only, not by name.
				if (id.equals(testFunction.getId()))
					return state;
			}
		}
		return null;
	}

	public ITestExecutionContainer getBundledTestExecutionContainer() {
		// Null means no sf container was ever created; otherwise the lookup throws if that
		// container has since been unregistered.
		if(bundledTecId == null) {
			return null;
		}
		
		return this.getTestExecutionContainer(bundledTecId);
	}

	public ITestExecutionContainer getSeleniumTestExecutionContainer() {
		// Null means no Selenium container was created; otherwise the lookup throws if that
		// container has since been unregistered.
		if(seleniumTecId == null) {
			return null;
		}
		
		return this.getTestExecutionContainer(seleniumTecId);
	}
}
