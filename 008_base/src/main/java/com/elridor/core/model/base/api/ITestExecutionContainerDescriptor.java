/*
 * Describes a test execution container: the factory class name as a string, several mode flags,
 * and two lists of string properties, one for the factory and one for the container.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;
import java.util.List;

public interface ITestExecutionContainerDescriptor extends IHasTitle, IHasName, IPortable, Serializable {
	String getTestExecutionContainerFactoryClassName();
	boolean isProjectPlugin();
	boolean isOneJarMode();
	boolean isSeleniumPlugin();
    boolean isRestartOnProjectBinChange();
	/**
	 * Parameters passed to the factory, as distinct from those passed to the container below.
	 */
	List<IPropertyValue<String>> getTestExecutionContainerFactoryParameters();
	List<IPropertyValue<String>> getTestExecutionContainerParameters();
}
