package com.elridor.core.testapi;

import com.elridor.core.model.base.api.IDocumented;
import com.elridor.core.model.base.api.INamed;
import com.elridor.core.model.base.api.ITitled;
import com.elridor.core.model.base.api.ITypedValue;

public interface IModelElement extends INamed, ITitled, IDocumented, ITypedValue
{
	/**
	 * IModelElements are generally fields like text fields,
	 * actions like buttons or tables of values. This property differentiates the
	 * kind of element
	 *
	 * @return the kind of element
	 */
	ElementType getElementType();

	/**
	 * Lets the element kind be set after the element is created.
	 */
	void setElementType(ElementType elementType);

	/**
	 * Only two kinds exist, fields such as text inputs and actions such as buttons.
	 */
	public enum ElementType
	{
		Field, Action
	}
}
