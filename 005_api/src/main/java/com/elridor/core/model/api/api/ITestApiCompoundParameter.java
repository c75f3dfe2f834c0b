/*
 * Test API parameter that itself holds parameters and names a contained type.
 */
package com.elridor.core.model.api.api;

import com.elridor.core.model.base.api.IHasParameters;

public interface ITestApiCompoundParameter extends ITestApiParameter, IHasParameters
{
	String getContainedType();

	void setContainedType(String containedType);
}
