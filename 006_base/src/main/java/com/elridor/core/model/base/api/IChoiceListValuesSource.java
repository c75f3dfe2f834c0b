package com.elridor.core.model.base.api;

import com.elridor.core.model.base.java.ChoiceListValue;

import java.util.List;

/**
 * Source of the choices of a choice-list parameter that are only known at runtime. A
 * ChoiceValueType names its implementing class in the "valuesSource" constraint.
 */
public interface IChoiceListValuesSource {

	List<ChoiceListValue> getChoiceListValues(IExecutionContext executionContext, ClassLoader classLoader,
			IParameter forParameter, IHasArguments containingItem);
}
