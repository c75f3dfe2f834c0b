/*
 * Supplies test variable names and looks up the value of each one by name.
 */
package com.elridor.core.model.base.api;

import java.util.List;

public interface IEffectiveTestVariableProvider {
	List<String> getEffectiveTestVariableNames();
	IValue getEffectiveTestVariableValue(String name);
}
