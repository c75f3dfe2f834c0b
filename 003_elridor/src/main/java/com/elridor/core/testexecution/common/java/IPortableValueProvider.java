package com.elridor.core.testexecution.common.java;

import com.elridor.core.model.base.api.IPortableValueReference;
import com.elridor.core.model.base.api.IValue;

/**
 * Supplies the value that a portable value reference stands for.
 */
public interface IPortableValueProvider {
	IValue getValueForPortableReference(IPortableValueReference valueReference);
}
