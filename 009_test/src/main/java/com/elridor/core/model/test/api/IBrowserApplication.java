/*
 * A named, portable browser application in a test project. It has browser platform properties and
 * connection types, given both as one string and as a list, and reports whether it applies to a
 * connection class and type.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IWithPropertyChangeSupport;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface IBrowserApplication extends IHasName, IHasBrowserPlatformProperties, IHasTestProject, IPortable, IWithPropertyChangeSupport {

	static final String PORTABLE_TAG = "browserApplication";

	String getConnectionTypesString();
	void setConnectionTypesString(String connectionTypesString);
	List<String> getConnectionTypes();
	boolean appliesForConnectionClassAndType(String connectionClass, String connectionType);
}
