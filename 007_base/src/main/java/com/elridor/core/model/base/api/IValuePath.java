package com.elridor.core.model.base.api;

import java.util.List;

/**
 *
 *         A unique path that identifies an element or attribute in the project
 *         model by describing the trail from the ProjectDefinition down to the
 *         element for the purpose of correlating Validation Markers in one
 *         instance of the model with Validation Markers on corresponding
 *         elements in the another instance of the model. Between the two
 *         instances the elements referred to must have identical values for
 *         their name or class, the name and value of any key properties along
 *         the path and index within their parent collection. The properties
 *         values used to identify key elements are those which are initialised
 *         on initial creation of the element and cannot be overwritten.
 */
public interface IValuePath {
	
	public List<IValuePathElement> getElements();
	
	public IValuePathElement getElement(int index);
	
	boolean isEmpty();
	
	int size();
	
	boolean hasMoreElements(int startIndex);
	
	/**
	 * Extensions append a named element, optionally with its 0-based index among siblings.
	 */
	IValuePath extend(String elementName);
	
	IValuePath extend(String elementName, int elementIndex);
	
	IValuePath extend(IValuePathElement newPathElement);
	
	String asString();
	
	IValuePath getSubPath(int startIndex);
	
	IValuePathElement lastElement();
	
	/**
	 * Shifts the last element's index by the delta, e.g. index 2 with delta -1 gives 1.
	 */
	IValuePath adjustLastIndex(int elementIndexDelta);
	
	IValuePath popElement();

}
