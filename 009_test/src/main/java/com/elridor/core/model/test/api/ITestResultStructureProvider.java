/*
 * Declares a provider that lists the structural items of a result for a given API, call and
 * argument.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.api.api.ITestApi;
import com.elridor.core.model.base.api.IArgument;

import java.util.List;

public interface ITestResultStructureProvider {

	List<ITestResultStructuralItem> getItemStructure(ITestApi api, IApiCall call, IArgument parameter);

}
