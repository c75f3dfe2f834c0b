/*
 * Portable test function with identity, title, documentation and parameters, plus a replaceable
 * list of group names and a read-only list of aliases.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasId;
import com.elridor.core.model.base.api.IHasName;
import com.elridor.core.model.base.api.IHasParameters;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.serialization.api.IPortable;

import java.util.List;

public interface ITestFunction extends IHasId, IHasName, IHasTitle, IHasDocumentation,
	IHasParameters, IPortable
{
	List<String> getTestFunctionGroups();

	void setTestFunctionGroups(List<String> groups);

	List<String> getAliases();
}
