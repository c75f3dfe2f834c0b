/*
 * Contract for a source of parameter value rows that can be iterated, sized, checked for emptiness
 * and asked for the parameter names each row supplies.
 */
package com.elridor.core.testexecution.controller.api;

import com.elridor.core.model.api.api.ITestApiParameter;
import com.elridor.core.model.base.api.IValue;

import java.util.List;

public interface IParameterValueSourceImplementation extends Iterable<IValue> {
	public String getSourceDescription() throws Exception;

	public boolean isEmpty();

	public int size();

	public List<ITestApiParameter> getResultParameters() throws Exception;

	public List<IValue> getValues();

	public boolean isSizeKnown();
}
