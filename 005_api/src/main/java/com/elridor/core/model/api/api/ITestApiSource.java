/*
 * Supplies the list of test APIs available from this source.
 */
package com.elridor.core.model.api.api;

import java.util.List;

public interface ITestApiSource
{
	List<ITestApi> getAvailableTestApis();
}
