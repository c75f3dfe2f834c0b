package com.elridor.core.model.base.api;

import java.io.Serializable;
import java.util.List;

/**
 * A ITestExecutionContainerFactory descriptor, which has the form of a
 * IRuntimeArtefact in and of itself, that connects a IConfiguredTestProject to
 * a ITestExecutionContainerFactory and provides it with whatever is requires to
 * instantiate the ITestExecutionContainer (plug-in).
 */
public interface ITestExecutionContainerDescriptor extends ITitled, INamed, IPortable, Serializable {

	/**
	 * Returns the qualified name of the corresponding ITestExecutionContainer
	 * factory, which must implement the ITestExecutionContainerFactory interface.
	 *
	 * @return The qualified name of the decription of the test execution container.
	 */
	String getTestExecutionContainerFactoryClassName();

	/**
	 * Marks a descriptor whose factory is supplied as a plug-in of the test project.
	 */
	boolean isProjectPlugin();

	/**
	 * Indicates whether the test execution container represented by this descriptor
	 * requires the presence of Selenium. If 'true' then this will be made available
	 * whenever test execution is initiated.
	 *
	 * @return boolean
	 */
	boolean isSeleniumPlugin();

	/**
	 * When true, a change to the project's bin contents should cause the container to be
	 * restarted.
	 */
	boolean isRestartOnProjectBinChange();

	/**
	 * @return Properties needed instantiate a factory
	 */
	List<IPropertyValue<String>> getTestExecutionContainerFactoryParameters();

	/**
	 * @return Properties needed to get the Execution Container
	 */
	List<IPropertyValue<String>> getTestExecutionContainerParameters();

}
