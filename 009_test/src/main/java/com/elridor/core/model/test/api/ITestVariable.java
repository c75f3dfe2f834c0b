/*
 * Declares a configuration variable with a value type and a list of values, each an
 * ITestVariableValue tied to a test environment name and a test application name;
 * getEffectiveValue yields a single IValue for the variable.
 */
package com.elridor.core.model.test.api;

import com.elridor.core.model.base.api.IHasDocumentation;
import com.elridor.core.model.base.api.IHasTitle;
import com.elridor.core.model.base.api.IValue;
import com.elridor.core.model.base.api.IValueType;

import java.util.List;

public interface ITestVariable extends IConfigurationVariable, IHasTitle, IHasDocumentation {

	IValueType getValueType();

	void setValueType(IValueType valueType);

	List<ITestVariableValue> getValues();

	void setValues(List<ITestVariableValue> values);

	void addValue(ITestVariableValue value);

	void removeValue(ITestVariableValue value);

	IValue getEffectiveValue();
}
