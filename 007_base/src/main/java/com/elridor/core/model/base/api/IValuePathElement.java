package com.elridor.core.model.base.api;

public interface IValuePathElement {
	
	/**
	 * Retrieve the unique name, i.e. XML tag or class name, identifying the
	 * element in the IValuePath.
	 *
	 * @return The qualified path element name as a String value.
	 */
	String getElementName();
	
	/**
	 * Retrieve the index that specifies which child element of its parent this element
	 * is, starting from 0. If this is the only child or the first child then the index
	 * is 0.
	 *
	 * @return The 0-based index as an integer value.
	 */
	int getElementIndex();
	
	/**
	 * Index stays 0-based and must keep matching the element's position within its parent.
	 */
	void setElementIndex(int elementIndex);

}
