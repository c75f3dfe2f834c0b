/*
 * Read-only description of a test execution container: a factory class name, plugin and restart
 * flags, and two parameter lists, one for the factory and one for the container. It is named,
 * titled, portable and Serializable, so it can be carried wherever those contracts are used.
 */
package com.elridor.core.model.base.api;

import com.elridor.core.serialization.api.IPortable;

import java.io.Serializable;
import java.util.List;

public interface ITestExecutionContainerDescriptor extends IHasTitle, IHasName, IPortable, Serializable {

    String getTestExecutionContainerFactoryClassName();

    boolean isProjectPlugin();

    boolean isSeleniumPlugin();

    boolean isRestartOnProjectBinChange();

    List<IPropertyValue<String>> getTestExecutionContainerFactoryParameters();

    List<IPropertyValue<String>> getTestExecutionContainerParameters();

}
