package com.elridor.core.model.base.api;

import java.util.List;

/**
 *
 *         Implemented by any model element that can hold a value of a specific
 *         type.
 *         
 *         TODO The use of valueTypes needs to be simplified. There should be a
 *         mechanism for turning a List<IValueType> into a single IValueType and
 *         vice versa. Where this is currently done it needs to be grouped into
 *         a common method in ValueSupport. The need for lists is not very clear
 *         and maybe it should be restricted to a single element?
 */
public interface ITypedValue extends IWithPropertyChangeSupport {

	/**
	 * Held as a list even where one type is meant; setValueType below covers the single case.
	 */
	List<IValueType> getValueTypes();

	void setValueTypes(List<IValueType> valueTypes);

	void setValueType(IValueType valueType);

	/**
	 * Tests by value type class, which lets callers query a type without holding an instance.
	 */
	boolean hasValueType(Class<? extends IValueType> valueTypeClass);

	<T extends IValueType> T getValueType(Class<T> valueTypeClass);

	void addValueType(IValueType valueType);

	void removeValueType(IValueType valueType);
}
