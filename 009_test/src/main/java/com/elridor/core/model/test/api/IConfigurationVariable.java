/*
 * A named, valued, portable configuration variable of a test project, arranged as a tree. Each
 * variable has a parent getter and a child list that can be replaced whole or changed one child at
 * a time. It also gives a test application name, a test environment name and a tree name.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasValue;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IConfigurationVariable extends IHasName, IHasTestProject, IHasValue, IWithPropertyChangeSupport, IPortable {

	IConfigurationVariable getParentConfigurationVariable();
	void setParentConfigurationVariable(IConfigurationVariable parent);
	List<? extends IConfigurationVariable> getChildConfigurationVariables();
	void setChildConfigurationVariables(List<IConfigurationVariable> childConfigurationVariables);
	void addChildConfigurationVariable(IConfigurationVariable childConfigurationVariable);
	void removeChildConfigurationVariable(IConfigurationVariable childConfigurationVariable);

	/**
	 * Reports whether any children exist.
	 */
	boolean getHasChildConfigurationVariables();

	String getTestApplicationName();
	String getTestEnvironmentName();
	
	String getTreeName();
}
