/*
 * Owner of parameter groups. It supports lookup by group name, replacing the whole list and
 * appending one group.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IHasParameterGroups {
	List<IParameterGroup> getParameterGroups();

	IParameterGroup getParameterGroup(String parameterGroupName);

	void setParameterGroups(List<IParameterGroup> parameterGroups);

	void addParameterGroup(IParameterGroup parameterGroup);
}
