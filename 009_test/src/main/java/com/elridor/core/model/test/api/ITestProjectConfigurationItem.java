/*
 * Declares a named, titled, documented and serializable configuration item that belongs to a test
 * project and forms a tree through a parent reference and a list of children.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestProjectConfigurationItem extends IHasName, IHasTitle, IHasDocumentation, IHasTestProject,
		IWithPropertyChangeSupport, IPortable {
	ITestProjectConfigurationItem getParentConfigurationItem();

	void setParentConfigurationItem(ITestProjectConfigurationItem testProjectConfigurationItem);

	/**
	 * The wildcard return type lets an implementation expose a list of its own subtype.
	 */
	List<? extends ITestProjectConfigurationItem> getChildConfigurationItems();

	boolean getHasChildConfigurationItems();
}
