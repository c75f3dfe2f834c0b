/*
 * A parameterization tree item that also holds settable values: a parameter name and value type,
 * substitute and assert flags, and an associated parameter object.
 */
package com.elridor.core.content.api;

import com.elridor.core.model.base.api.IParameter;
import com.elridor.core.model.base.api.IValueType;

public interface IParameterizationCandidate extends IParameterizationTreeItem {

	public String getParameterName();
	public void setParameterName(String parameterName);

	public IValueType getValueType();
	public void setValueType(IValueType valueType);

	public boolean isSubstitute();
	public void setSubstitute(boolean substitute);

	public boolean isAssert();
	public void setAssert(boolean assertion);

	public IParameter getParameter();
	public void setParameter(IParameter parameter);
}
