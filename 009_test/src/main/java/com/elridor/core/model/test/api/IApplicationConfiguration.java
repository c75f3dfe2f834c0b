/*
 * A named, titled application configuration that gives an execution platform type name and a list
 * of that platform's properties.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasTitle;

import java.util.List;

public interface IApplicationConfiguration extends IHasName, IHasTitle {

	String getExecutionPlatformTypeName();
	List<IExecutionPlatformProperty> getExecutionPlatformProperties();
}
